/*
 * Carries the fields of one request and its response as plain strings, grouped by the request
 * kinds named in its comments, plus a record count, two preference arrays and an alert message.
 * The constructor sets every scalar string to "" and the count to 0, so those getters return ""
 * rather than null until something else is set. The preference arrays are the exception. They stay
 * null until setPreferenceType or setPreferenceValue allocates them, and their indexed accessors
 * work only after that.
 */
package belbeNia;

public class XMLInfo {
	
	//global
	private String sMethod;
	private String sReferenceNumber;
	private String sFirstName;
	private String sLastName;
	private String sEmail;
	private String sGoldenCircleMemberId;
	private String sHotelCode;
	private String sSearchByLookupMode;
	private String sGCMembershipNumber;
	private String sNameId;
	
	//GetCurrencyRate
	private String sFromCurrencyCode;
	private String sToCurrencyCode;
	
	//TierUpgrade
	private String sTierLevelFrom;
	private String sTierLevelTo;
	/**
	 * Amounts and points are kept as strings. This class neither parses nor checks them, so any
	 * text passes through unchanged.
	 */
	private String sAmount;
	private String sGCOperaId;
	
	//AwardRewardPoint
	private String sPointsToBeRedeemed;
	private String sAwardType;
	private String sAwardSource;	

	//Response
	private int iRecordFound;
	
	/**
	 * The two arrays are allocated separately and can differ in size. Pairing a type with a value
	 * at the same index needs both arrays allocated past that index.
	 */
	private String [] sPreferenceType;
	private String [] sPreferenceValue;
	private String sTierLevel;
	private String sCurrentPoints;
	private String sEnrolmentCode;
	private String sExpirationDate;
	private String sPointToBeExpiredInCurrentYear;
	private String sConvertedAmountInLocalCurrency;
	private String sConvertedAmountInLocalCurrencyInCurrentYear;
	private String sReturnAmount;
	private String sTransactionId;
	private String sIsGCDeactivated;
	
	//Alert Message
	private String sAlertMessage;
	
	/**
	 * Every default is assigned through its setter. A field added to this class also needs a line
	 * here, or its getter returns null until it is set.
	 */
	public  XMLInfo() {
		setsMethod ("");
		setsReferenceNumber ("");
		setsFirstName("");
		setsLastName("");
		setsEmail("");
		setsGoldenCircleMemberId("");
		setsHotelCode("");
		setsSearchByLookupMode("");
		setsGCMembershipNumber("");
		setsNameId("");
		
		//GetCurrencyRate 
		setsFromCurrencyCode("");
		setsToCurrencyCode("");
		
		//TierUpgrade
		setsTierLevelFrom("");
		setsTierLevelTo("");
		setsAmount("");
		setsGCOperaId("");
		
		//AwardRewardPoint
		setsPointsToBeRedeemed("");
		setsAwardType("");
		setsAwardSource("");	
				
		// iRecordFound is the only numeric field, and 0 is its starting value.
		setiRecordFound(0);
		setsTierLevel("");
		setsCurrentPoints("");
		setsEnrolmentCode("");
		setsExpirationDate("");
		setsPointToBeExpiredInCurrentYear("");
		setsConvertedAmountInLocalCurrency("");
		setsConvertedAmountInLocalCurrencyInCurrentYear("");
		setsReturnAmount("");
		setsTransactionId("");
		setIsGCDeactivated("");
		
		//Alert Message
		setsAlertMessage("");
	}	
	
	/**
	 * None of the plain accessors validates its argument, so passing null to a setter replaces the
	 * "" default with null.
	 */
	public String getsMethod() {
		return sMethod;
	}
	public void setsMethod(String sMethod) {
		this.sMethod = sMethod;
	}
	public String getsReferenceNumber() {
		return sReferenceNumber;
	}
	public void setsReferenceNumber(String sReferenceNumber) {
		this.sReferenceNumber = sReferenceNumber;
	}
	public String getsFirstName() {
		return sFirstName;
	}
	public void setsFirstName(String sFirstName) {
		this.sFirstName = sFirstName;
	}
	public String getsLastName() {
		return sLastName;
	}
	public void setsLastName(String sLastName) {
		this.sLastName = sLastName;
	}
	public String getsEmail() {
		return sEmail;
	}
	public void setsEmail(String sEmail) {
		this.sEmail = sEmail;
	}
	public String getsGoldenCircleMemberId() {
		return sGoldenCircleMemberId;
	}
	public void setsGoldenCircleMemberId(String sGoldenCircleMemberId) {
		this.sGoldenCircleMemberId = sGoldenCircleMemberId;
	}
	public String getsHotelCode() {
		return sHotelCode;
	}
	public void setsHotelCode(String sHotelCode) {
		this.sHotelCode = sHotelCode;
	}
	public String getsSearchByLookupMode() {
		return sSearchByLookupMode;
	}
	public void setsSearchByLookupMode(String sSearchByLookupMode) {
		this.sSearchByLookupMode = sSearchByLookupMode;
	}
	public String getsGCMembershipNumber() {
		return sGCMembershipNumber;
	}
	public void setsGCMembershipNumber(String sGCMembershipNumber) {
		this.sGCMembershipNumber = sGCMembershipNumber;
	}
	public String getsNameId() {
		return sNameId;
	}
	public void setsNameId(String sNameId) {
		this.sNameId = sNameId;
	}
	public String getsFromCurrencyCode() {
		return sFromCurrencyCode;
	}
	public void setsFromCurrencyCode(String sFromCurrencyCode) {
		this.sFromCurrencyCode = sFromCurrencyCode;
	}
	public String getsToCurrencyCode() {
		return sToCurrencyCode;
	}
	public void setsToCurrencyCode(String sToCurrencyCode) {
		this.sToCurrencyCode = sToCurrencyCode;
	}
	public String getsTierLevelFrom() {
		return sTierLevelFrom;
	}
	public void setsTierLevelFrom(String sTierLevelFrom) {
		this.sTierLevelFrom = sTierLevelFrom;
	}
	public String getsPointsToBeRedeemed() {
		return sPointsToBeRedeemed;
	}
	public void setsPointsToBeRedeemed(String sPointsToBeRedeemed) {
		this.sPointsToBeRedeemed = sPointsToBeRedeemed;
	}
	public String getsAwardSource() {
		return sAwardSource;
	}
	public void setsAwardSource(String sAwardSource) {
		this.sAwardSource = sAwardSource;
	}
	public String getsAwardType() {
		return sAwardType;
	}
	public void setsAwardType(String sAwardType) {
		this.sAwardType = sAwardType;
	}
	public String getsGCOperaId() {
		return sGCOperaId;
	}
	public void setsGCOperaId(String sGCOperaId) {
		this.sGCOperaId = sGCOperaId;
	}
	public String getsAmount() {
		return sAmount;
	}
	public void setsAmount(String sAmount) {
		this.sAmount = sAmount;
	}
	public String getsTierLevelTo() {
		return sTierLevelTo;
	}
	public void setsTierLevelTo(String sTierLevelTo) {
		this.sTierLevelTo = sTierLevelTo;
	}	
	public int getiRecordFound() {
		return iRecordFound;
	}
	public void setiRecordFound(int iRecordFound) {
		this.iRecordFound = iRecordFound;
	}
	/**
	 * Throws NullPointerException if setPreferenceType has not been called. Throws
	 * ArrayIndexOutOfBoundsException for an index outside 0 to size-1.
	 */
	public String getsPreferenceType(int index) {
		return sPreferenceType[index];
	}
	/**
	 * Has the same preconditions as the getter: the array must already be allocated and the index
	 * must be in range.
	 */
	public void setsPreferenceType(int index, String sValue) {
		this.sPreferenceType[index] = sValue;
	}
	/**
	 * Replaces the whole array, which discards any types set before. Example: setPreferenceType(3)
	 * allows indexes 0 to 2, each null until set.
	 */
	public void setPreferenceType(int size) {
		this.sPreferenceType = new String [size];
	}
	/**
	 * Throws NullPointerException until setPreferenceValue has allocated the array, and
	 * ArrayIndexOutOfBoundsException past its size.
	 */
	public String getsPreferenceValue(int index) {
		return sPreferenceValue[index];
	}
	public void setsPreferenceValue(int index, String sValue) {
		this.sPreferenceValue[index] = sValue;
	}	
	/**
	 * Allocates a fresh array of the given size, with every slot null, and drops earlier values. A
	 * size of 0 leaves no usable index, and a negative size throws NegativeArraySizeException.
	 */
	public void setPreferenceValue(int size) {
		this.sPreferenceValue = new String [size];
	}	
	
	public String getsTierLevel() {
		return sTierLevel;
	}
	public void setsTierLevel(String sTierLevel) {
		this.sTierLevel = sTierLevel;
	}
	public String getsCurrentPoints() {
		return sCurrentPoints;
	}
	public void setsCurrentPoints(String sCurrentPoints) {
		this.sCurrentPoints = sCurrentPoints;
	}

	public String getsExpirationDate() {
		return sExpirationDate;
	}
	public void setsExpirationDate(String sExpirationDate) {
		this.sExpirationDate = sExpirationDate;
	}
	public String getsEnrolmentCode() {
		return sEnrolmentCode;
	}
	public void setsEnrolmentCode(String sEnrolmentCode) {
		this.sEnrolmentCode = sEnrolmentCode;
	}
	public String getsPointToBeExpiredInCurrentYear() {
		return sPointToBeExpiredInCurrentYear;
	}
	public void setsPointToBeExpiredInCurrentYear(
			String sPointToBeExpiredInCurrentYear) {
		this.sPointToBeExpiredInCurrentYear = sPointToBeExpiredInCurrentYear;
	}
	public String getsConvertedAmountInLocalCurrency() {
		return sConvertedAmountInLocalCurrency;
	}
	public void setsConvertedAmountInLocalCurrency(
			String sConvertedAmountInLocalCurrency) {
		this.sConvertedAmountInLocalCurrency = sConvertedAmountInLocalCurrency;
	}
	public String getsConvertedAmountInLocalCurrencyInCurrentYear() {
		return sConvertedAmountInLocalCurrencyInCurrentYear;
	}
	public void setsConvertedAmountInLocalCurrencyInCurrentYear(
			String sConvertedAmountInLocalCurrencyInCurrentYear) {
		this.sConvertedAmountInLocalCurrencyInCurrentYear = sConvertedAmountInLocalCurrencyInCurrentYear;
	}
	public String getsReturnAmount() {
		return sReturnAmount;
	}
	public void setsReturnAmount(String sReturnAmount) {
		this.sReturnAmount = sReturnAmount;
	}
	public String getsTransactionId() {
		return sTransactionId;
	}
	public void setsTransactionId(String sTransactionId) {
		this.sTransactionId = sTransactionId;
	}
	/**
	 * This accessor pair lacks the s prefix the others use, while the field is sIsGCDeactivated.
	 * Callers must use getIsGCDeactivated and setIsGCDeactivated.
	 */
	public String getIsGCDeactivated() {
		return sIsGCDeactivated;
	}
	public void setIsGCDeactivated(String isGCDeactivated) {
		this.sIsGCDeactivated = isGCDeactivated;
	}
	/**
	 * Like the other strings, it starts as "" from the constructor, so an empty value means no
	 * message was set.
	 */
	public String getsAlertMessage() {
		return sAlertMessage;
	}
	public void setsAlertMessage(String sAlertMessage) {
		this.sAlertMessage = sAlertMessage;
	}		
}

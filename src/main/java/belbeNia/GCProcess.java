/*
 * Turns one request string of key=value fields, separated by the ASCII record-separator byte, into
 * a SOAP call to a remote service, and turns the response back into a reply string in the same
 * format. main runs three steps in a fixed order: getMethod, getResult and soapProcess. Each step
 * returns "SUCCESS" or "ERROR_OCCUR". The first failure stops the chain, and main builds a
 * Result=false reply from the error fields that the failing step set. Parsed request values and
 * response values share one XMLInfo object, while the static helpers set JVM-wide timeouts and
 * HTTPS defaults before each send.
 */
package belbeNia;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.NodeList;

public class GCProcess
{
	/**
	 * The record-separator byte 0x1E splits request fields on input and is cast to char to join
	 * the fields of every reply.
	 */
	private final byte GC_RS = 0x1E;
	private String sSeperator1; //separator1 = Request Seperator
	private String sSeperator2; //separator2 = Parameter Seperator
	
	/**
	 * These are set by whichever step fails, or from the server's Exception element, and read when
	 * a reply is built; main does not clear them between calls.
	 */
	private String sErrorCode;
	private String sErrorMessage;
	/**
	 * This holds the reply of the last main call: soapProcess writes success or server-failure
	 * replies here, and main overwrites it with an error reply when any step returns ERROR_OCCUR.
	 */
	private String sReply;
	/**
	 * This holds the request values parsed by getMethod and getResult and the response values read
	 * by soapProcess, and is replaced at the start of each main call. Because this and the other
	 * fields belong to the instance, calls to main on one instance must not overlap.
	 */
	private XMLInfo oXmlInfo;
	
	public GCProcess() {
		// The single byte is wrapped in a String so StringTokenizer can use it as its only
		// delimiter; tokenizing skips empty fields, so two adjacent separators act as one.
		sSeperator1 = new String(new byte[] { GC_RS });
		sSeperator2 = "=";
		
		sErrorCode = "";
		sErrorMessage = "";
		
		sReply = "";
	}
	
	/**
	 * Returns the reply for one request. Example: a first field "Method=Unknown" fails in
	 * getMethod and yields Method=Unknown, whatever the fresh XMLInfo holds as ReferenceNumber,
	 * Result=false, ErrorCode=PROCESS_ERROR and the method-name message, joined by 0x1E.
	 */
	public String main(String sRequest) {
		sReply = "";
		oXmlInfo = new XMLInfo();
		
		try {
			// The else-if chain enforces the order: getResult runs only after the method name is
			// accepted, and soapProcess runs only after the fields are parsed, since it reads both
			// from oXmlInfo.
			if (getMethod(sRequest).equals("ERROR_OCCUR")) {
				sReply = "Method=" + oXmlInfo.getsMethod()
						+ (char) GC_RS + "ReferenceNumber=" + oXmlInfo.getsReferenceNumber()
						+ (char) GC_RS + "Result=false"
						+ (char) GC_RS + "ErrorCode=" + sErrorCode
						+ (char) GC_RS + "ErrorMessage=" + sErrorMessage;
			}
			
			else if (getResult(sRequest).equals("ERROR_OCCUR")) {
				sReply = "Method=" + oXmlInfo.getsMethod()
						+ (char) GC_RS + "ReferenceNumber=" + oXmlInfo.getsReferenceNumber()
						+ (char) GC_RS + "Result=false"
						+ (char) GC_RS + "ErrorCode=" + sErrorCode
						+ (char) GC_RS + "ErrorMessage=" + sErrorMessage;
			}
			
			else if (soapProcess(Global.gc_url).equals("ERROR_OCCUR")) {
				sReply = "Method=" + oXmlInfo.getsMethod()
						+ (char) GC_RS + "ReferenceNumber=" + oXmlInfo.getsReferenceNumber()
						+ (char) GC_RS + "Result=false"
						+ (char) GC_RS + "ErrorCode=" + sErrorCode
						+ (char) GC_RS + "ErrorMessage=" + sErrorMessage;
			}
		} 
		catch (Exception e) {
			// Unchecked exceptions from the steps land here, and the reply carries the exception
			// text as its ErrorMessage.
			Log.write("GCProcess", "Main Error: " + e.toString(), Thread.currentThread().getId());
			sReply = "Method=" + oXmlInfo.getsMethod()
						+ (char) GC_RS + "ReferenceNumber=" + oXmlInfo.getsReferenceNumber()
						+ (char) GC_RS + "Result=false"
						+ (char) GC_RS + "ErrorCode=" + "PROCESS_ERROR"
						+ (char) GC_RS + "ErrorMessage=" + e.toString();
		}
		
		return sReply;
	}

	/**
	 * Only the first field is validated: it must split on '=' into exactly two tokens, the first
	 * being Method and the second one of seven accepted names. Example: "Method=ProfileLookup"
	 * stores "Method", then "ProfileLookup", and returns SUCCESS; "Method=" gives one token,
	 * leaves sMethod empty and reports Method not found.
	 */
	private String getMethod(String sRequest)
	{
		String sMethod = "";
		String sParameter = "";
		StringTokenizer st1 = new StringTokenizer(sRequest, sSeperator1);
		StringTokenizer st2;
		
		if (st1.hasMoreTokens()) {
			sParameter = st1.nextToken();
			st2 = new StringTokenizer(sParameter, sSeperator2);
			
			// A field with one or three tokens (an empty value, or a value containing '=') leaves
			// sMethod empty, which the check below rejects.
			if (st2.countTokens() == 2) {
				sMethod = st2.nextToken();
				// This first records the key itself; the next branch replaces it with the value,
				// so a key other than Method shows up as the Method of the error reply.
				oXmlInfo.setsMethod(sMethod);
			}
			
			if (sMethod.equals("Method")) {
				sMethod = st2.nextToken();
				oXmlInfo.setsMethod(sMethod);
								
				// Each name here has its own request-body branch in soapProcess, so adding a
				// method means adding it in both places.
				if (!sMethod.equals("GCEnrolment") && !sMethod.equals("ProfileLookup")
						&& !sMethod.equals("FetchGCProfile") && !sMethod.equals("ExchangeRate")
						&& !sMethod.equals("RedeemPoints") && !sMethod.equals("InsertFNBPreference")
						&& !sMethod.equals("DeleteFNBPreference")) {
					Log.write("GCProcess", "Socket format error : Method name not found.", Thread.currentThread().getId());
					sErrorCode = "PROCESS_ERROR";
					sErrorMessage = "Socket format error : Method name not found.";
					return "ERROR_OCCUR";
				}
			} 
			else {
				Log.write("GCProcess", "Socket format error : Method not found.", Thread.currentThread().getId());
				sErrorCode = "PROCESS_ERROR";
				sErrorMessage = "Socket format error : Method not found.";
				return "ERROR_OCCUR";
			}
		} 
		else {
			Log.write("GCProcess", "Socket format error : Method not found.", Thread.currentThread().getId());
			sErrorCode = "PROCESS_ERROR";
			sErrorMessage = "Socket format error : Method not found.";
			return "ERROR_OCCUR";
		}
		
		return "SUCCESS";	
	}
	
	/**
	 * Walks every field of the request, the Method field again included, and copies recognised
	 * key=value pairs into oXmlInfo. Unknown keys, and fields that do not split into exactly two
	 * tokens, are skipped. Keys are trimmed, but values are stored unchanged.
	 */
	private String getResult(String sRequest)
	{
		String sToken = "";
		String sParameter = "";
		StringTokenizer st1 = new StringTokenizer(sRequest, sSeperator1);
		StringTokenizer st2;
		int i = 0;
		
		try {
			// Counts non-empty fields; fewer than five, Method included, are rejected before any
			// other field is stored.
			if (st1.countTokens() < 5) {
				Log.write("GCProcess", "Socket format error : Not enough fields.", Thread.currentThread().getId());
				sErrorCode = "PROCESS_ERROR";
				sErrorMessage = "Socket format error : Not Enough fields.";
				return "ERROR_OCCUR";
			}
			
			int iRecordFound = 0;
			
			while (st1.hasMoreTokens()) {
				sToken = st1.nextToken();
				st2 = new StringTokenizer(sToken, sSeperator2);
				
				// Only pairs with exactly two tokens reach the branches below, so every nextToken
				// call there has a value to return.
				if (st2.countTokens() == 2) {
					sParameter = st2.nextToken();	
				}
				else {
					sParameter = "";
				}
				
				sParameter = sParameter.trim();
				
				// A repeated key overwrites the earlier value, because each branch simply calls
				// the setter again.
				if (sParameter.equals("ReferenceNumber")) {
					oXmlInfo.setsReferenceNumber(st2.nextToken());
				}
				else if (sParameter.equals("FirstName"))
				{
					oXmlInfo.setsFirstName(st2.nextToken());
				}
				else if (sParameter.equals("LastName"))
				{
					oXmlInfo.setsLastName(st2.nextToken());
				}
				else if (sParameter.equals("Email"))
				{
					oXmlInfo.setsEmail(st2.nextToken());
				}
				else if (sParameter.equals("GoldenCircleMemberId"))
				{
					oXmlInfo.setsGoldenCircleMemberId(st2.nextToken());
				}
				else if (sParameter.equals("HotelCode"))
				{
					oXmlInfo.setsHotelCode(st2.nextToken());
				}
				else if (sParameter.equals("SearchByLookupMode"))
				{
					oXmlInfo.setsSearchByLookupMode(st2.nextToken());
				}
				else if (sParameter.equals("GCMembershipNumber"))
				{
					oXmlInfo.setsGCMembershipNumber(st2.nextToken());
				}
				else if (sParameter.equals("NameId"))
				{
					oXmlInfo.setsNameId(st2.nextToken());
				}
				else if (sParameter.equals("FromCurrencyCode"))
				{
					oXmlInfo.setsFromCurrencyCode(st2.nextToken());
				}
				else if (sParameter.equals("ToCurrencyCode"))
				{
					oXmlInfo.setsToCurrencyCode(st2.nextToken());
				}
				else if (sParameter.equals("TierLevelFrom"))
				{
					oXmlInfo.setsTierLevelFrom(st2.nextToken());
				}
				else if (sParameter.equals("TierLevelTo"))
				{
					oXmlInfo.setsTierLevelTo(st2.nextToken());
				}
				else if (sParameter.equals("Amount"))
				{
					oXmlInfo.setsAmount(st2.nextToken());
				}
				else if (sParameter.equals("GCOperaId"))
				{
					oXmlInfo.setsGCOperaId(st2.nextToken());
				}
				else if (sParameter.equals("PointsToBeRedeemed"))
				{
					oXmlInfo.setsPointsToBeRedeemed(st2.nextToken());
				}
				else if (sParameter.equals("AwardType"))
				{
					oXmlInfo.setsAwardType(st2.nextToken());
				}
				else if (sParameter.equals("AwardSource"))
				{
					oXmlInfo.setsAwardSource(st2.nextToken());
				}
				else if (sParameter.equals("RecordFound"))
				{
					// A non-numeric count throws NumberFormatException, which the catch below
					// turns into a format error. The same count is passed for the record count and
					// both preference lists before any indexed preference is stored.
					iRecordFound = Integer.parseInt(st2.nextToken());
					oXmlInfo.setiRecordFound(iRecordFound);
					oXmlInfo.setPreferenceType(iRecordFound);
					oXmlInfo.setPreferenceValue(iRecordFound);
				}
				else if (sParameter.equals("IsGCDeactivated"))
				{
					oXmlInfo.setIsGCDeactivated(st2.nextToken());
				}
				else if (sParameter.equals("AlertMessage"))
				{
					oXmlInfo.setsAlertMessage(st2.nextToken());
				}

				// Indexed keys are matched only for 1 up to the RecordFound seen so far, so
				// preference fields must follow RecordFound in the request, and earlier ones are
				// ignored. Example: with RecordFound=2, preferenceType2=X is stored at index 1,
				// while preferenceType3 is ignored.
				for (i = 1; i <= iRecordFound; i++) {
					if (sParameter.equals("preferenceType" + i)) {
						oXmlInfo.setsPreferenceType(i - 1, st2.nextToken());
					}
					else if (sParameter.equals("preferenceValue" + i)) {
						oXmlInfo.setsPreferenceValue(i - 1, st2.nextToken());
					}
				}
			}
		} 
		catch (Exception e) {
			// Any exception from parsing or from the setters is reported as a socket format error.
			Log.write("GCProcess", "Socket format error : " + e.toString(), Thread.currentThread().getId());
			sErrorCode = "PROCESS_ERROR";
			sErrorMessage = "Socket format error : " + e.toString();
			return "ERROR_OCCUR";
		}
		
		return "SUCCESS";
	}
		
	/**
	 * Builds the SOAP request for the parsed method, sends it to urlval, checks the response and
	 * writes the reply into sReply. It returns SUCCESS for Result=true and also for a
	 * server-reported Result=false. It returns ERROR_OCCUR for a fault, a missing response, a
	 * reference-number mismatch or any exception.
	 */
	private String soapProcess(String urlval)
	{
		try
		{
			// Return strings
			List<String[]> lProfile;
			List<String> lPreference;
			String[] sTemp;
			
			// Create SOAP Message
			MessageFactory mf = MessageFactory.newInstance();
			
			SOAPMessage msg = mf.createMessage();
			SOAPPart sp = msg.getSOAPPart();
			
			// Object for message parts
			SOAPEnvelope newEnvp = sp.getEnvelope();
			newEnvp.addNamespaceDeclaration("tem", "http://tempuri.org/");
			
			// Create Content
			MimeHeaders mimeHeader = msg.getMimeHeaders();
			String sSoapAction;
			
			if (oXmlInfo.getsMethod().equals("GCEnrolment")) {
				sSoapAction = "http://tempuri.org/EnrolGC";
			}
			else if (oXmlInfo.getsMethod().equals("InsertFNBPreference") || oXmlInfo.getsMethod().equals("DeleteFNBPreference")) {
				sSoapAction = "http://tempuri.org/" + oXmlInfo.getsMethod() + "s";
			}
			else {
				sSoapAction = "http://tempuri.org/" + oXmlInfo.getsMethod();
			}
							
			// SOAP Action
			mimeHeader.setHeader("SOAPAction", sSoapAction);
			SOAPHeader header = newEnvp.getHeader();
			
			// Authentication header info
			QName headerName = new QName("http://tempuri.org/", "AuthenticationHeader", "tem");
			
			// Credentials and the reference number travel in the header; the response must carry
			// the same ReferenceNumber, which is checked below.
			SOAPHeaderElement hd = header.addHeaderElement(headerName);
			hd.addChildElement("UserName", "tem").addTextNode(Global.gc_user);
			hd.addChildElement("Password", "tem").addTextNode(Global.gc_password);
			hd.addChildElement("ReferenceNumber", "tem").addTextNode(oXmlInfo.getsReferenceNumber());
						
			// Body
			SOAPBody body = newEnvp.getBody();
			// The body element is always the method name plus Request, such as GCEnrolmentRequest,
			// even where the SOAPAction differs.
			Name bodyName = newEnvp.createName(oXmlInfo.getsMethod() + "Request", "tem", "http://tempuri.org/");
			SOAPBodyElement bd = body.addBodyElement(bodyName);
						
			if (oXmlInfo.getsMethod().equals("GCEnrolment")) {
				bd.addChildElement("FirstName", "tem").addTextNode(oXmlInfo.getsFirstName());
				bd.addChildElement("LastName", "tem").addTextNode(oXmlInfo.getsLastName());
				bd.addChildElement("Email", "tem").addTextNode(oXmlInfo.getsEmail());
				// The request element GCMembershipNumber is filled from the GoldenCircleMemberId
				// request field, not from the GCMembershipNumber field.
				bd.addChildElement("GCMembershipNumber", "tem").addTextNode(oXmlInfo.getsGoldenCircleMemberId());
				bd.addChildElement("HotelCode", "tem").addTextNode(oXmlInfo.getsHotelCode());
			}
			else if (oXmlInfo.getsMethod().equals("ProfileLookup")) {
				QName attributeName = new QName("searchByLookupMode");
				bd.addAttribute(attributeName, oXmlInfo.getsSearchByLookupMode());
				
				// For a mode other than ByGCLastName or ByEmail, only the attribute and LastName
				// are sent.
				if (oXmlInfo.getsSearchByLookupMode().equals("ByGCLastName")) {
					bd.addChildElement("GCMembershipNumber", "tem").addTextNode(oXmlInfo.getsGCMembershipNumber());
				}
				else if (oXmlInfo.getsSearchByLookupMode().equals("ByEmail")) {
					bd.addChildElement("Email", "tem").addTextNode(oXmlInfo.getsEmail());
				}
				
				bd.addChildElement("LastName", "tem").addTextNode(oXmlInfo.getsLastName());
			}
			else if (oXmlInfo.getsMethod().equals("FetchGCProfile")) {
				bd.addChildElement("NameId", "tem").addTextNode(oXmlInfo.getsNameId());
				bd.addChildElement("HotelCode", "tem").addTextNode(oXmlInfo.getsHotelCode());
				bd.addChildElement("FromCurrencyCode", "tem").addTextNode(oXmlInfo.getsFromCurrencyCode());
				bd.addChildElement("ToCurrencyCode", "tem").addTextNode(oXmlInfo.getsToCurrencyCode());
			}
			else if (oXmlInfo.getsMethod().equals("ExchangeRate")) {
				bd.addChildElement("HotelCode", "tem").addTextNode(oXmlInfo.getsHotelCode());
				bd.addChildElement("FromCurrencyCode", "tem").addTextNode(oXmlInfo.getsFromCurrencyCode());
				bd.addChildElement("ToCurrencyCode", "tem").addTextNode(oXmlInfo.getsToCurrencyCode());
				
				// The two tier levels are alternatives: TierLevelFrom is sent only when
				// TierLevelTo is empty, and the reverse. Example: From=2 with To empty sends
				// TierLevelFrom=2 only; both empty sends both elements with empty text; both set
				// sends neither.
				if (oXmlInfo.getsTierLevelTo().equals("")) {
					bd.addChildElement("TierLevelFrom", "tem").addTextNode(oXmlInfo.getsTierLevelFrom());
				}
				
				if (oXmlInfo.getsTierLevelFrom().equals("")) {
					bd.addChildElement("TierLevelTo", "tem").addTextNode(oXmlInfo.getsTierLevelTo());
				}
				
				bd.addChildElement("Amount", "tem").addTextNode(oXmlInfo.getsAmount());
			}
			else if (oXmlInfo.getsMethod().equals("RedeemPoints")) {
				// A non-empty GCOperaId takes precedence, and NameId is sent only when GCOperaId
				// is empty.
				if (oXmlInfo.getsGCOperaId().equals("")) {
					bd.addChildElement("NameId", "tem").addTextNode(oXmlInfo.getsNameId());
				}
				else {
					bd.addChildElement("GCOperaId", "tem").addTextNode(oXmlInfo.getsGCOperaId());
				}
				
				bd.addChildElement("HotelCode", "tem").addTextNode(oXmlInfo.getsHotelCode());
				bd.addChildElement("PointsToBeRedeemed", "tem").addTextNode(oXmlInfo.getsPointsToBeRedeemed());
				bd.addChildElement("AwardType", "tem").addTextNode(oXmlInfo.getsAwardType());
				bd.addChildElement("AwardSource", "tem").addTextNode(oXmlInfo.getsAwardSource());
			}
			else if (oXmlInfo.getsMethod().equals("InsertFNBPreference") || oXmlInfo.getsMethod().equals("DeleteFNBPreference")) {
				bd.addChildElement("NameId", "tem").addTextNode(oXmlInfo.getsNameId());
				SOAPElement tmpFNBPreferences = bd.addChildElement("FNBPreferences", "tem");
				
				// Emits one FNBPreference per record from 1 to RecordFound, reading index i-1 of
				// the lists that getResult filled from the preferenceTypeN and preferenceValueN
				// fields.
				for (int i = 1; i <= oXmlInfo.getiRecordFound(); i++) {
					SOAPElement tmpFNBPreference = tmpFNBPreferences.addChildElement("FNBPreference", "tem");
					tmpFNBPreference.setAttribute("preferenceType", oXmlInfo.getsPreferenceType(i - 1));
					tmpFNBPreference.setAttribute("preferenceValue", oXmlInfo.getsPreferenceValue(i - 1));					
				}
			}
			
			// saveChanges runs after the last edit so that the MIME headers, SOAPAction included,
			// and the serialized form match the content before it is logged and sent.
			msg.saveChanges();
	    // The JVM-wide HTTPS defaults are reset before every send, so any other HTTPS code in the
	    // process shares them.
	    doTrustToCertificates();
	    
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    msg.writeTo(out);
	    // toString decodes the bytes with the platform default charset.
	    String sMsg = out.toString();
	    // keep the password out of the log
	    if (Global.gc_password != null && Global.gc_password.length() > 0) {
	    	sMsg = sMsg.replace(Global.gc_password, "********");
	    }
			Log.write("GCProcess", "Send to GC Server: " + sMsg, Thread.currentThread().getId());
			
			// A null response covers both a null argument and any error during the call, since
			// sendMessage logs and swallows those; it is reported as NETWORK_ERROR.
			SOAPMessage rp = sendMessage(msg, urlval);
			
			if (rp == null) {
				sErrorCode = "NETWORK_ERROR";
				sErrorMessage = "Soap connection error : failed to get response from gc server.";
				return "ERROR_OCCUR";
			}

			// A fresh stream keeps the request bytes out of the logged response.
			out = new ByteArrayOutputStream();
			rp.writeTo(out);
			sMsg = out.toString();
			Log.write("GCProcess", "Receive from GC Server: " + sMsg, Thread.currentThread().getId());
			
			SOAPPart sp1 = rp.getSOAPPart();
			SOAPEnvelope se = sp1.getEnvelope();
			SOAPBody sb = se.getBody();
			
			// Cleared so that the error returns below leave no partial reply; main builds its own
			// reply for those.
			sReply = "";
			
			// A SOAP fault is reported before the reference number is checked.
			if (sb.hasFault()) {			
				Log.write("GCProcess", "Soap process error (1) : " + sb.getFault().getFaultString(), Thread.currentThread().getId());
				sErrorCode = "PROCESS_ERROR";
				sErrorMessage = "Soap process error : " + sb.getFault().getFaultString();
				return "ERROR_OCCUR";
			} 
			else {
				Iterator<?> it = null;
				Iterator<?> it1 = null;
				Iterator<?> it2 = null;
				Iterator<?> it3 = null;
				SOAPBodyElement be1;
				SOAPBodyElement be2;
				SOAPBodyElement be3;
				String sProfileNameId;
				String result = "";
	      String ref = "";

	      // Searches the whole envelope, header and body, in any namespace, and takes the text of
	      // the first ReferenceNumber element in document order.
	      NodeList tempNodeList = se.getElementsByTagNameNS("*", "ReferenceNumber");
	      if (tempNodeList != null && tempNodeList.getLength() != 0 && tempNodeList.item(0) != null && tempNodeList.item(0).getFirstChild() != null && tempNodeList.item(0).getFirstChild().getNodeValue() != null) {
	        ref = tempNodeList.item(0).getFirstChild().getNodeValue();
	      }
	            
	      // A response without a ReferenceNumber, or with one that differs from the request's, is
	      // rejected as a process error even if it reports success.
	      if (ref.length() != 0 && ref.equals(oXmlInfo.getsReferenceNumber())) 
				{		
					// Finds the body child named after the method plus Response, such as
					// RedeemPointsResponse. Two iterators are taken over its children: it is
					// consumed while looking for Result, and it1 stays unread for the
					// method-specific branch below.
					it = sb.getChildElements();
							
					while (it.hasNext()) {
						be1 = (SOAPBodyElement)it.next();
						
						// If no child matches, it1 stays null and the later loop over it throws,
						// which the outer catch reports as PROCESS_ERROR.
						if (be1.getLocalName().equals(oXmlInfo.getsMethod() + "Response")) {
							it = be1.getChildElements();
							it1 = be1.getChildElements();
							
							while (it.hasNext()) {
								be1 = (SOAPBodyElement)it.next();
								
								if (be1.getLocalName().equals("Result")) {
									// Only the exact string "true" counts as success; any other
									// value, or no Result element at all, takes the Result=false
									// branch.
									result = be1.getAttribute("resultStatusFlag");
									break;
								}
							}
							
							break;
						}
					}
					
					sReply = "Method=" + oXmlInfo.getsMethod();
					sReply += (char) GC_RS + "ReferenceNumber=" + oXmlInfo.getsReferenceNumber();
					
					if (result.equals("true")) {
						sReply += (char) GC_RS + "Result=true";
						
						if (oXmlInfo.getsMethod().equals("GCEnrolment")) {						
							// Only the first EnrolmentDetail is read; if it lacks NameId or
							// GCMembershipNumber, oXmlInfo keeps whatever it already held for that
							// value.
							while (it1.hasNext()) {
								be1 = (SOAPBodyElement)it1.next();
								
								if (be1.getLocalName().equals("EnrolmentDetail")) {
									it2 = be1.getChildElements();
						
									while (it2.hasNext()) {
										be2 = (SOAPBodyElement)it2.next();
										
										if (be2.getLocalName().equals("NameId")) {
											oXmlInfo.setsNameId(be2.getValue());
										}
										
										if (be2.getLocalName().equals("GCMembershipNumber")) {
											oXmlInfo.setsGCMembershipNumber(be2.getValue());
										}
									}
									
									break;
								}
										
							}
							
							sReply += (char) GC_RS + "NameId=" + oXmlInfo.getsNameId();							
							sReply += (char) GC_RS + "GCMembershipNumber=" + oXmlInfo.getsGCMembershipNumber();
							return "SUCCESS";
						}
						else if (oXmlInfo.getsMethod().equals("ProfileLookup")) {
							// Each ProfileID becomes a three-slot array of the nameId attribute,
							// LastName and FirstName. A missing child leaves its slot null, which
							// appears as the text null in the reply.
							lProfile = new ArrayList<String[]>();
							
							int iCount = 0;
							
							while (it1.hasNext()) {
								be1 = (SOAPBodyElement)it1.next();
								
								if (be1.getLocalName().equals("ProfileIDs")) {
									it2 = be1.getChildElements();
									
									while (it2.hasNext()) {
										be2 = (SOAPBodyElement)it2.next();
										
										if (be2.getLocalName().equals("ProfileID")) {
											String[] singleProfile = new String[3];
											
											sProfileNameId = be2.getAttribute("nameId");
											
											if (sProfileNameId != null) {
												singleProfile[0] = sProfileNameId;
											}
											
											it3 = be2.getChildElements();
											
											while (it3.hasNext()) {
												be3 = (SOAPBodyElement)it3.next();
												
												if (be3.getLocalName().equals("LastName")) {
													singleProfile[1] = be3.getValue();
												}
												
												if (be3.getLocalName().equals("FirstName")) {
													singleProfile[2] = be3.getValue();
												}
											}
											
											lProfile.add(singleProfile);
											iCount++;	
										}
									}
									
									break;
								}
							}
							
							// Reply layout is RecordFound=n followed by numbered triples. Example:
							// two profiles give RecordFound=2, NameId1, LastName1, FirstName1,
							// NameId2, LastName2, FirstName2. With no ProfileIDs element the reply
							// ends at RecordFound=0.
							sReply += (char) GC_RS + "RecordFound=" + iCount;
							
							if (iCount > 0) {							
								for (int i = 1; i <= iCount; i++) {
									sTemp = lProfile.get(i - 1);
									sReply += (char) GC_RS + "NameId" + i + "=" + sTemp[0];
									sReply += (char) GC_RS + "LastName" + i + "=" + sTemp[1];
									sReply += (char) GC_RS + "FirstName" + i + "=" + sTemp[2];
								}
								
								return "SUCCESS";
							}			
							
							return "SUCCESS";
						}
						else if (oXmlInfo.getsMethod().equals("FetchGCProfile")) {
							// Collects the Preference values under GuestPreference in document
							// order; each becomes its own Preference= field in the reply, so that
							// key repeats.
							lPreference = new LinkedList<String>();							
														
							while (it1.hasNext()) {
								be1 = (SOAPBodyElement)it1.next();
								
								if (be1.getLocalName().equals("ProfileDetail")) {
									it2 = be1.getChildElements();
									
									while (it2.hasNext()) {
										be2 = (SOAPBodyElement)it2.next();
										
										if (be2.getLocalName().equals("LastName")) {
											oXmlInfo.setsLastName(be2.getValue());
										}
										
										if (be2.getLocalName().equals("FirstName")) {
											oXmlInfo.setsFirstName(be2.getValue());
										}
										
										if (be2.getLocalName().equals("GCMembershipNumber")) {
											oXmlInfo.setsGCMembershipNumber(be2.getValue());
										}
										
										if (be2.getLocalName().equals("GCOperaId")) {
											oXmlInfo.setsGCOperaId(be2.getValue());
										}
										
										if (be2.getLocalName().equals("TierLevel")) {
											oXmlInfo.setsTierLevel(be2.getValue());
										}
										
										if (be2.getLocalName().equals("CurrentPoints")) {
											oXmlInfo.setsCurrentPoints(be2.getValue());
										}
										
										if (be2.getLocalName().equals("EnrolmentCode")) {
											oXmlInfo.setsEnrolmentCode(be2.getValue());
										}
										
										if (be2.getLocalName().equals("ExpirationDate")) {
											oXmlInfo.setsExpirationDate(be2.getValue());
										}
										
										if (be2.getLocalName().equals("PointsToBeExpiredInCurrentYear")) {
											oXmlInfo.setsPointToBeExpiredInCurrentYear(be2.getValue());
										}
										
										if (be2.getLocalName().equals("ConvertedAmountInLocalCurrency")) {
											oXmlInfo.setsConvertedAmountInLocalCurrency(be2.getValue());
										}
										
										if (be2.getLocalName().equals("ConvertedAmountInLocalCurrencyInCurrentYear")) {
											oXmlInfo.setsConvertedAmountInLocalCurrencyInCurrentYear(be2.getValue());
										}
										
										if (be2.getLocalName().equals("IsGCDeactivated")) {
											oXmlInfo.setIsGCDeactivated(be2.getValue());
										}
										
										if (be2.getLocalName().equals("AlertMessage")) {
											oXmlInfo.setsAlertMessage(be2.getValue());
										}
										
										if (be2.getLocalName().equals("GuestPreference")) {
											it3 = be2.getChildElements();
																						
											while (it3.hasNext()) {
												be3 = (SOAPBodyElement)it3.next();
												
												if (be3.getLocalName().equals("Preference")) {
													lPreference.add(be3.getValue());
												}
											}
										}
									}
									
									break;									
								}
							}
							
							sReply += (char) GC_RS + "GCMembershipNumber=" + oXmlInfo.getsGCMembershipNumber();
							sReply += (char) GC_RS + "GCOperaId=" + oXmlInfo.getsGCOperaId();
							sReply += (char) GC_RS + "TierLevel=" + oXmlInfo.getsTierLevel();
							sReply += (char) GC_RS + "LastName=" + oXmlInfo.getsLastName();
							sReply += (char) GC_RS + "FirstName=" + oXmlInfo.getsFirstName();
							sReply += (char) GC_RS + "CurrentPoints=" + oXmlInfo.getsCurrentPoints();
							sReply += (char) GC_RS + "EnrolmentCode=" + oXmlInfo.getsEnrolmentCode();
							sReply += (char) GC_RS + "ExpirationDate=" + oXmlInfo.getsExpirationDate();
							// The reply key PointToBeExpiredInCurrentYear differs from the
							// response element PointsToBeExpiredInCurrentYear it is read from, so
							// clients must use the reply spelling.
							sReply += (char) GC_RS + "PointToBeExpiredInCurrentYear=" + oXmlInfo.getsPointToBeExpiredInCurrentYear();
							sReply += (char) GC_RS + "ConvertedAmountInLocalCurrency=" + oXmlInfo.getsConvertedAmountInLocalCurrency();
							sReply += (char) GC_RS + "ConvertedAmountInLocalCurrencyInCurrentYear=" + oXmlInfo.getsConvertedAmountInLocalCurrencyInCurrentYear();
							
							for (int i = 0; i < lPreference.size(); i++) {
								sReply += (char) GC_RS + "Preference=" + lPreference.get(i);
							}
							
							sReply += (char) GC_RS + "IsGCDeactivated=" + oXmlInfo.getIsGCDeactivated();
							sReply += (char) GC_RS + "AlertMessage=" + oXmlInfo.getsAlertMessage();
							return "SUCCESS";								
						}
						else if (oXmlInfo.getsMethod().equals("ExchangeRate")) {
							while (it1.hasNext()) {
								be1 = (SOAPBodyElement)it1.next();
								
								if (be1.getLocalName().equals("ExchangeRateDetail")) {
									// The amount comes from the returnAmount attribute and is sent
									// back under the key ReturnedAmount.
									oXmlInfo.setsReturnAmount(be1.getAttribute("returnAmount"));
									break;
								}
							}
							
							sReply += (char) GC_RS + "ReturnedAmount=" + oXmlInfo.getsReturnAmount();
							return "SUCCESS";
						}
						else if (oXmlInfo.getsMethod().equals("RedeemPoints")) {
							while (it1.hasNext()) {
								be1 = (SOAPBodyElement)it1.next();
								
								if (be1.getLocalName().equals("TransactionId")) {
									oXmlInfo.setsTransactionId(be1.getValue());
									break;
								}
							}
							
							sReply += (char) GC_RS + "TransactionId=" + oXmlInfo.getsTransactionId();
							return "SUCCESS";
						}
						
						// InsertFNBPreference and DeleteFNBPreference end here, with a reply of
						// Method, ReferenceNumber and Result=true and no further fields.
						return "SUCCESS";
					}
					else {
						// A server-reported failure still returns SUCCESS so that main keeps this
						// reply; the error code and message come from the response's Exception
						// element.
						sReply += (char) GC_RS + "Result=false";
						
						while (it1.hasNext()) {
							be1 = (SOAPBodyElement)it1.next();
							
							// Every Exception element is scanned, so a later ErrorCode or
							// ErrorMessage replaces an earlier one; when none is present, the
							// fields keep what they held before.
							if (be1.getLocalName().equals("Exception")) {
								it2 = be1.getChildElements();
								
								while (it2.hasNext()) {
									be2 = (SOAPBodyElement)it2.next();
									
									if (be2.getLocalName().equals("ErrorCode")) {
										sErrorCode = be2.getValue();
									}
									
									if (be2.getLocalName().equals("ErrorMessage")) {
										sErrorMessage = be2.getValue();
									}
								}
							}
						}
						
						sReply += (char) GC_RS + "ErrorCode=" + sErrorCode;
						sReply += (char) GC_RS + "ErrorMessage=" + sErrorMessage;
						return "SUCCESS";
					}
				}
				else {
					Log.write("GCProcess", "Soap error : Response reference number not matched with request", Thread.currentThread().getId());
					sErrorCode = "PROCESS_ERROR";
					sErrorMessage = "Soap error : Response reference number not matched with request";
					return "ERROR_OCCUR";					
				}
			}
		} 
		catch (Exception e) {
			Log.write("GCProcess", "Soap process error (2) : " + e.toString(), Thread.currentThread().getId());
			sErrorCode = "PROCESS_ERROR";
			sErrorMessage = "Soap process error : " + e.toString();
			return "ERROR_OCCUR";
		}
	}

	/**
	 * Sends one message and returns the response, or null when either argument is null or the call
	 * fails. A malformed endPoint is not caught here: MalformedURLException propagates, so
	 * soapProcess reports it as PROCESS_ERROR rather than NETWORK_ERROR.
	 */
	public static SOAPMessage sendMessage(SOAPMessage message, String endPoint) throws MalformedURLException, SOAPException 
  {
    // The same timeout string applies to connecting and to reading, and both are system properties
    // set for the whole JVM on every call.
    System.setProperty("sun.net.client.defaultConnectTimeout", Global.connection_timeout);
    System.setProperty("sun.net.client.defaultReadTimeout", Global.connection_timeout);
    SOAPMessage result = null;
    
    if (endPoint == null || message == null) {
      return result;
    }
    
    URL new_url = new URL(endPoint);
    SOAPConnectionFactory scf = SOAPConnectionFactory.newInstance();
    SOAPConnection connection = null;

    try 
    {
      connection = scf.createConnection();
      result = connection.call(message, new_url);
    } 
    catch (Exception e) 
    {
    	Log.write("GCProcess", "Soap connection error : " + e.toString(), Thread.currentThread().getId());
    	result = null;		
    } 
    finally 
    {
      // closes SOAP connection
      if (connection != null) 
      {
        try 
        {
          // Closing in finally releases the connection on both success and failure; a close error
          // is logged and does not change the returned result.
          connection.close();
        } 
        catch (SOAPException soape) 
        {
        	Log.write("GCProcess", "Can't close SOAPConnection:" + soape, Thread.currentThread().getId());
        }
      }
    }

    return result;
  }

  /**
   * Configures the process-wide HTTPS defaults for every later HttpsURLConnection: the protocol
   * list, an SSLContext for Global.protocol, and a hostname verifier.
   */
  public static void doTrustToCertificates() throws Exception 
  {
    // Global.protocol serves both as the https.protocols value and as the SSLContext algorithm
    // name, so it must be a name that SSLContext.getInstance accepts; otherwise
    // NoSuchAlgorithmException reaches the catch in soapProcess.
    System.setProperty("https.protocols", Global.protocol);
    
    SSLContext sc = SSLContext.getInstance(Global.protocol);
    sc.init(null, null, new SecureRandom()); // the JDK's trusted certificates
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

    HostnameVerifier hv = new HostnameVerifier() 
                          {
                            // The comparison only decides whether a mismatch between the URL host
                            // and the session's peer host is logged; the returned value does not
                            // depend on it.
                            public boolean verify(String urlHostName, SSLSession session) 
                            {
                              if (!urlHostName.equalsIgnoreCase(session.getPeerHost())) 
                              {
                                Log.write("GCProcess", "Warning: URL host '" + urlHostName + "' is different to SSLSession host '" + session.getPeerHost() + "'.", Thread.currentThread().getId());
                              }
                              
                              // called only when the server's certificate does not name urlHostName
                              return false;
                            }
                          };

    // This replaces the default for the whole JVM and affects every HttpsURLConnection created
    // afterwards without its own verifier.
    HttpsURLConnection.setDefaultHostnameVerifier(hv);
  }
}

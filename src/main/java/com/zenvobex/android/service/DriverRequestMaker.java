/*
 * Builds and sends the driver app's HTTP calls to the server, one public method per endpoint, each
 * returning the raw HttpResponse for the caller to read. Most methods pass a URL from the nested
 * API class, a header map and a parameter map to the inherited four-argument get or post, with the
 * session token sent as a "token" parameter. The protected sessionGet and get overloads form a
 * chain that adds the token and an optional JSON body before reaching that same call. Only
 * uploadPhoto bypasses the inherited helpers and posts through its own Apache HttpClient.
 */
package com.zenvobex.android.service;

import android.graphics.Bitmap;
import android.util.Base64;

import com.zenvobex.android.model.driver.Credentials;
import com.elvavo.Exceptions;
import com.elvavo.WebRequestMaker;
import com.oblania.common.application.CommonSettings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

import me.android.tools.Quick;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DriverRequestMaker extends WebRequestMaker {

  /* # LOGIN */

  public HttpResponse login(DriverProtocol.LoginRequest info) {
    // Sends the credentials as one "json" form parameter built from the request's fields, with an
    // empty header map.
    return post(API.LOGIN, Quick.map(), Quick.map("json", info.toJSON()), "UTF-8");
  }

  /**
   * Goes through sessionGet, so the token is added to a fresh map and no JSON body is sent.
   */
  public HttpResponse logout(String sessionToken) {
	    return sessionGet(API.LOGOUT, sessionToken);
	  }

  /* # EDIT */

  public HttpResponse editSettings(String sessionToken, Credentials cred) {
	    // Sent as a GET. The server's keys patente, marca and modelo carry the plate, brand and
	    // model. The header value is the bare charset "UTF-8", unlike the "text/json" header most
	    // other calls here send.
	    return  get(API.EDIT_SETTINGS, Quick.map("Content-Type", "UTF-8"),
				    Quick.map("firstName", cred.getFirstName(),
						"lastName", cred.getLastName(),
						"token", sessionToken,
						"patente", cred.plate,
						"marca", cred.brandCompany,
						"modelo", cred.model,
	                    "phone", cred.getPhone()),
				    "UTF-8");
	  }

  /**
   * The current password is taken from cred, so cred must still hold the old password when this
   * runs; if it were replaced first, the new password would be sent as both values.
   */
  public HttpResponse changePassword(String sessionToken, String newPass, Credentials cred) {
	    return  post(API.CHANGE_PASSWORD, Quick.map(),
				    Quick.map("current", cred.getPassword(),
						"newPass", newPass,
						"token", sessionToken),
				    "UTF-8");
	  }

  /* # PHOTO */
  public HttpResponse getDriverPhoto(String email) {
	    // Needs no token, because the driver is looked up by email.
	    return  get(API.DRIVER_PHOTO, Quick.map("Content-Type", "UTF-8"),
				    Quick.map("email", email),
				    "UTF-8");
	  }

  /**
   * Builds a new DefaultHttpClient on each call instead of using the inherited helpers, so nothing
   * those helpers add is applied to this request.
   */
  public HttpResponse uploadPhoto(String sessionToken, Bitmap bitmapOrg)  {
	    HttpResponse response = null;
	    try {
	      final HttpClient httpClient = new DefaultHttpClient();
	      final HttpPost httpPost = new HttpPost(API.UPLOAD_PHOTO);

	      ByteArrayOutputStream bao = new ByteArrayOutputStream();
	      // Quality 100 keeps the JPEG at full quality, and Base64.DEFAULT wraps its output into
	      // lines, so the encoded text contains newlines and grows with the bitmap's size.
	      bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
	      String valor = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);

	      ArrayList<NameValuePair> lnvps = new ArrayList<NameValuePair>();
	      lnvps.add(new BasicNameValuePair("image", valor));
	      lnvps.add(new BasicNameValuePair("token", sessionToken));
	      // The image and token travel as form-encoded body fields, not as URL parameters.
	      httpPost.setEntity(new UrlEncodedFormEntity(lnvps));
	      response = httpClient.execute(httpPost);
	    } catch (Exception e) {
	      throw new Exceptions.ServiceException(e);
	    }
	    return response;
	  }
  /* # REQUEST */

  protected HttpResponse sessionGet(String url, String sessionToken) {
	    // Passing null means the get chain adds no "json" parameter.
	    return sessionGet(url, sessionToken, null);
	  }

  protected HttpResponse sessionGet(String url, String sessionToken, DriverProtocol.Request info) {
	    return sessionGet(url, sessionToken, info, Quick.map());
	  }

	  protected HttpResponse sessionGet(String url, String sessionToken,
											   DriverProtocol.Request info, Map<String, String> params) throws Exceptions.ServiceException {
	    // Writes into the given map, so params must be mutable, and a caller's own map keeps the
	    // token afterwards. An existing "token" key is overwritten.
	    params.put("token", sessionToken);
	    return get(url, info, params);
	  }

  protected HttpResponse get(String url, DriverProtocol.Request info) throws Exceptions.ServiceException {
	    return get(url, info, Quick.map());
	  }

	  /**
	   * Forwards a null request, which makes the three-argument get skip the JSON step.
	   */
	  protected HttpResponse get(String url, Map<String, String> params) throws Exceptions.ServiceException {
	    return get(url, null, params);
	  }

	  protected HttpResponse get(String url, DriverProtocol.Request info, Map<String, String> params) throws Exceptions.ServiceException {
	    if (info != null) {
	      // Overwrites any "json" key already in params with the serialized request.
	      params.put("json", info.toJSON());
	    }
	    // Every call on this chain sends the header Content-Type with the value UTF-8 and uses
	    // UTF-8 encoding, whatever else the caller's map holds.
	    return get(url, Quick.map("Content-Type", "UTF-8"), params, "UTF-8");
	  }

  /* # FEEDBACK */

  public HttpResponse sendEmail(String from, String to, String subject, String message) {
	    // Sends no token, only the four message fields.
	    return get(API.SEND_EMAIL, Quick.map("Content-Type", "UTF-8"),
				   Quick.map("from", from,
						"to", to,
						"subject", subject,
						"message", message),
				   "UTF-8");
	  }
  /* # OPERATION DETAILS */

  public HttpResponse getOperationHistory(String sessionToken, String page) {
	  // page is passed as text unchanged. The paged history and operation calls below share this
	  // shape and differ only in their URL.
	  return get(API.DRIVER_HISTORY, Quick.map("Content-Type", "text/json; charset=utf-8"),
			    Quick.map("page",page,
					"token", sessionToken),
			    "UTF-8");
	  }

  public HttpResponse getReceiptsHistory(String sessionToken, String page) {
	    return get(API.DRIVER_RECEIPTS_HISTORY, Quick.map("Content-Type", "text/json; charset=utf-8"),
				    Quick.map("page",page,
						"token", sessionToken),
				    "UTF-8");
	  }
  public HttpResponse getInvoicesHistory(String sessionToken, String page) {
	    return get(API.DRIVER_INVOICES_HISTORY, Quick.map("Content-Type", "text/json; charset=utf-8"),
				    Quick.map("page",page,
						"token", sessionToken),
				    "UTF-8");
	  }
  
  public HttpResponse getBalance(String sessionToken) {
	   return get(API.DRIVER_BALANCE, Quick.map("Content-Type", "text/json; charset=utf-8"),
				    Quick.map("token", sessionToken),
				    "UTF-8");
	  }
  
  public HttpResponse checkBalance(String sessionToken) {
	    return get(API.DRIVER_CHECK_BALANCE, Quick.map("Content-Type", "text/json; charset=utf-8"),
				    Quick.map("token", sessionToken),
				    "UTF-8");
	  }

  /**
   * The whole JSONObject is sent as the text of a single addressFrom parameter, and is_web_user is
   * always the string "true".
   */
  public HttpResponse createTrip(String sessionToken, JSONObject jsonObject) {
		    return get(API.CREATE_TRIP, Quick.map("Content-Type", "text/json; charset=utf-8"),
					   Quick.map("token", sessionToken,
							 "addressFrom", jsonObject.toString(),
							 "is_web_user", "true"),
					   "UTF-8");
		  }

  public HttpResponse balancePayment(String sessionToken) {
    return get(API.DRIVER_BALANCE_PAYMENT, Quick.map("Content-Type", "text/json; charset=utf-8"),
			    Quick.map("token", sessionToken),
			    "UTF-8");
	  }
  
  public HttpResponse  getScheduledOperations(String sessionToken, String page) {
	    return get(API.DRIVER_SCHEDULED, Quick.map("Content-Type", "text/json; charset=utf-8"),
				    Quick.map("page",page,
						"token", sessionToken),
				    "UTF-8");
	  }

  public HttpResponse getPendingOperations(String sessionToken, String page) {
	    return get(API.DRIVER_PENDING_OPERATIONS, Quick.map("Content-Type", "text/json; charset=utf-8"),
				    Quick.map("page",page,
						"token", sessionToken),
				    "UTF-8");
	  }

  public HttpResponse getQueueOperations(String sessionToken, String page) {
	    return get(API.DRIVER_QUEUE_OPERATIONS, Quick.map("Content-Type", "text/json; charset=utf-8"),
				    Quick.map("page",page,
						"token", sessionToken),
				    "UTF-8");
	  }

  public HttpResponse getPendingScheduledOperations(String sessionToken, String page) {
	    return get(API.DRIVER_PENDING_SCHEDULED_OPERATIONS, Quick.map("Content-Type", "text/json; charset=utf-8"),
				    Quick.map("page",page,
						"token", sessionToken),
				    "UTF-8");
	  }
   
  public HttpResponse getPendingOperationsTotal(String sessionToken) {
	    return get(API.DRIVER_PENDING_OPERATIONS_TOTAL, Quick.map("Content-Type", "text/json; charset=utf-8"),
				    Quick.map("token", sessionToken),
				    "UTF-8");
	  }

  /**
   * The numeric id is sent as decimal text, so 42 becomes "42".
   */
  public HttpResponse acceptPendingScheduledOperation(String sessionToken, long id) {
	    return get(API.DRIVER_ACCEPT_PENDING_SCHEDULED_OPERATION, Quick.map("Content-Type", "text/json; charset=utf-8"),
				    Quick.map("id",Long.toString(id),
						"token", sessionToken),
				    "UTF-8");
	  }

  public HttpResponse rejectPendingScheduledOperation(String sessionToken, long id) {
	    return get(API.DRIVER_REJECT_PENDING_SCHEDULED_OPERATION, Quick.map("Content-Type", "text/json; charset=utf-8"),
				    Quick.map("id",Long.toString(id),
						"token", sessionToken),
				    "UTF-8");
	  }

  /**
   * Double.toString decides the text: 12.5 is sent as "12.5", but 10000000.0 is sent as "1.0E7",
   * so values from ten million up reach the server in exponent form.
   */
  public HttpResponse setAmount(String sessionToken, double price) {
	    return get(API.SET_AMOUNT, Quick.map("Content-Type", "text/json; charset=utf-8"),
				    Quick.map("price",Double.toString(price),
						"token", sessionToken),
				    "UTF-8");
	  }

  /* # CHAT  */

  public HttpResponse getContactList(String sessionToken, int page, String searchField, String type) {
	    // page becomes text through String.valueOf, while searchField and type are passed as
	    // given.
	    return get(API.CONTACT_LIST, Quick.map("Content-Type", "text/json; charset=utf-8"),
				   Quick.map("token", sessionToken,
						"page", String.valueOf(page),
						"searchField", searchField,
						"type", type),
				   "UTF-8");
	  }
  public HttpResponse getConversationList(String sessionToken, int page, String searchField) {
	    return get(API.CONVERSATION_LIST, Quick.map("Content-Type", "text/json; charset=utf-8"),
				   Quick.map("token", sessionToken,
						"page", String.valueOf(page),
						"searchField", searchField),
				   "UTF-8");
	  }
  /**
   * The parameter order differs from the other chat calls: the receiver id comes first and the
   * token second.
   */
  public HttpResponse getConversation(String receiverId, String sessionToken, int page) {
	    return get(API.CONVERSATION, Quick.map("Content-Type", "text/json; charset=utf-8"),
				   Quick.map("page",String.valueOf(page),
						"token", sessionToken,
						"receiver_id", receiverId),
				   "UTF-8");
	  }
  public HttpResponse getAudioDetails(String messageId, String sessionToken) {
	    return get(API.DETAILS_AUDIO, Quick.map("Content-Type", "text/json; charset=utf-8"),
				   Quick.map("id",messageId,
						"token", sessionToken),
				   "UTF-8");
	  }
  
  public HttpResponse getIrc(int page, String sessionToken) {
	    return get(API.IRC, Quick.map("Content-Type", "text/json; charset=utf-8"),
				   Quick.map("page", String.valueOf(page),
						"token", sessionToken),
				   "UTF-8");
	  }
 
 /* # API */

	  public static class API extends CommonSettings.API {

	    /**
	     * These package-private bases are each built from the inherited HOST, so every endpoint
	     * built on them follows HOST.
	     */
	    static final String
		  USER = HOST + "usersTaxistaApi/",
		  TAXI = HOST + "taxiApi/",
		  DRIVER = HOST + "driver/",
		  MAIL = HOST + "inboxApi/",
		  OPERATIONS = HOST + "oblaNiaOperationsApi/";

	    /**
	     * Most URLs end with a slash, but SEND_EMAIL, DETAILS_AUDIO and CHANGE_PASSWORD do not.
	     * The conversation, audio and irc endpoints are built on HOST_SOCKET_HTTP instead of HOST.
	     */
	    public static final String
	      
	      LOGIN = USER + "login/",
	      LOGOUT = USER + "logout/",
	      EDIT_SETTINGS = USER + "editSettings/",
		  DRIVER_PHOTO = TAXI + "displayDriverLogoByEmail/",
		  UPLOAD_PHOTO = TAXI + "uploadPhoto/",
	      DRIVER_HISTORY = TAXI +"getOperationHistory/",
	      DRIVER_SCHEDULED =TAXI +"getOperationScheduled/",
	      DRIVER_PENDING_OPERATIONS_TOTAL =TAXI +"getCountPendingOperation/",
	      DRIVER_PENDING_OPERATIONS =TAXI +"getOperationPending/",	      
	      DRIVER_QUEUE_OPERATIONS =TAXI +"getOperationQueue/",
	      DRIVER_PENDING_SCHEDULED_OPERATIONS =TAXI +"getPendingOperationScheduled/",	      
	      DRIVER_ACCEPT_PENDING_SCHEDULED_OPERATION =TAXI +"acceptDelayTrip/",
	      DRIVER_REJECT_PENDING_SCHEDULED_OPERATION =TAXI +"sendToPendingDelayTrip/",
	      SEND_EMAIL = MAIL + "send_email",
	      DRIVER_RECEIPTS_HISTORY = TAXI+"payReceipts/",
	      DRIVER_INVOICES_HISTORY = TAXI+"chargeInvoices/",
	      DRIVER_BALANCE = TAXI+"balanceDriver/",
	      DRIVER_BALANCE_PAYMENT = TAXI+"balance_account/",
	      DRIVER_CHECK_BALANCE = TAXI+"checkBalance/",
	      CREATE_TRIP = OPERATIONS+"create_trip_anonymous/",
	      SET_AMOUNT= DRIVER+"SetAmount/",
	      CONTACT_LIST = TAXI+"getContactList/",
	      CONVERSATION_LIST = HOST_SOCKET_HTTP+"chat/conversation/list/",
	      CONVERSATION = HOST_SOCKET_HTTP+"chat/conversation/",
	      DETAILS_AUDIO = HOST_SOCKET_HTTP+"chat/media/details",
	      IRC = HOST_SOCKET_HTTP+"chat/irc/",
		  CHANGE_PASSWORD = USER+"changePassword";
	         
	  }
}

/*
 * Turns a successful HTTP reply into a backend outcome. sendSuccessMessage parses the body into a
 * Status and switches on its numeric status. Status 0 passes data to the subclass's onSuccess.
 * Listed error codes go to sendFailureMessage with a matching Throwable and the raw body. Status
 * 1021 opens a web view instead. Unknown codes and parse errors also go to sendFailureMessage and
 * are reported to Mixpanel. Subclasses supply only onSuccess. Transport failures are logged in
 * onFailure.
 */
package com.brivelin.network.http;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.model.Status;
import com.brivelin.utils.mixpanel.MixpanelProvider;

public abstract class BackendResponseHandler extends AsyncHttpResponseHandler {

	private static final String TAG = BackendResponseHandler.class.getSimpleName();
	/**
	 * Numeric status codes sent by the backend. Only codes that have a case in sendSuccessMessage
	 * get their own exception type.
	 */
	private static final int ERROR_DUMMY = 1000;
	private static final int ERROR_INVALID_APPLICATION = 1001;
	private static final int ERROR_ALREADY_USER = 1002;
	private static final int ERROR_USER_NO_MATCH = 1003;
	private static final int ERROR_UNKOWN_ENTITY = 1006;
	private static final int ERROR_LABEL_ALREADY_EXITS = 1010;
	private static final int ERROR_INVALID_USER_STATE = 1021;
	private static final int ERROR_STORAGE_VIOLATION = 1022;
	private static final int ERROR_INVALID_PARAMETER_EXCEPTION = 1023;
	private static final int ERROR_MAX_LIMIT_REQUEST = 1024;
	private static final int ERROR_SERVICE_ALREADY_CONNECTED = 1031;
	public static final int ERROR_ALREADY_PREMIUM_USER = 1035;
	private static final int ERROR_UNKNOW = 9999;
	
	public static final int ERROR_USER_HAS_NO_VERIFIED_NUMBER = 1054;
	public static final int ERROR_PHONE_VERIFICATION_SENT_FAILED = 1052;
	public static final int ERROR_PHONE_VERIFICATION_FAILED = 1055;
	
	public static final int ERROR_INCONSISTENT_FILE_SIZE = 1026;
	public static final int ERROR_EMPTY_UPLOAD_FILE_BODY = 1046;
	public static final int ERROR_STORAGE_FULL = 1038;
	public static final int ERROR_ITEM_TOO_LARGE = 1033;
	public static final int ERROR_ITEM_TOO_SMALL = 1043;
	
	public static final int STATUS_OK = 0;

	/**
	 * Receives the data element of a status-0 reply. Any exception thrown here is caught in
	 * sendSuccessMessage and turned into a failure.
	 */
	public abstract void onSuccess(JsonElement json);
	
	/**
	 * The status argument is the raw response body. It is parsed once and also forwarded unchanged
	 * with every failure, so failure handlers can read the full reply.
	 */
	@Override
	protected void sendSuccessMessage(int statusCode, String status) {
		try {
			final Gson gson = new Gson();
			final Status backendStatus = gson.fromJson(status, Status.class);
			switch(backendStatus.status) {
			case STATUS_OK:
				onSuccess(backendStatus.data);
				break;
			case ERROR_DUMMY:
				sendFailureMessage(new DummyException(), status);
				break;
			case ERROR_INVALID_APPLICATION:
				sendFailureMessage(new InvalidApplicationException(), status);
				break;
			case ERROR_ALREADY_USER:
				sendFailureMessage(new AlreadyUserException(), status);
				break;
			case ERROR_USER_NO_MATCH:
				sendFailureMessage(new UserNoMatchException(), status);
				break;
			case ERROR_UNKOWN_ENTITY:
				sendFailureMessage(new UnkwonEntityException(), status);
				break;
			case ERROR_LABEL_ALREADY_EXITS:
				sendFailureMessage(new LabelAlreadyExistsException(), status);
				break;
			case ERROR_INVALID_USER_STATE:
				// Neither onSuccess nor sendFailureMessage runs for this code. The reply's data
				// goes to the application's web view, and the handler's callbacks stay silent.
				BriveLinApplication.getInstance().openWebView(backendStatus.data);
				break;
			case ERROR_STORAGE_VIOLATION:
				sendFailureMessage(new StorageViolationException(), status);
				break;
			case ERROR_INVALID_PARAMETER_EXCEPTION:
				sendFailureMessage(new InvalidParameterException(), status);
				break;
			case ERROR_MAX_LIMIT_REQUEST:
				sendFailureMessage(new MaxLimitRequestException(), status);
				break;
			case ERROR_SERVICE_ALREADY_CONNECTED:
				sendFailureMessage(new ServiceConnectedToAnotherUserException(), status);
				break;
			case ERROR_ALREADY_PREMIUM_USER:
				sendFailureMessage(new AlreadyHasPremiumAccountTypeException(), status);
				break;
			case ERROR_USER_HAS_NO_VERIFIED_NUMBER:
				sendFailureMessage(new UserHasNoVerifiedNumberException(), status);
				break;
			case ERROR_PHONE_VERIFICATION_SENT_FAILED:
				sendFailureMessage(new PhoneVerificationSentFailedException(), status);
				break;
			case ERROR_PHONE_VERIFICATION_FAILED:
				sendFailureMessage(new PhoneVerificationFailedException(), status);
				break;
			case ERROR_EMPTY_UPLOAD_FILE_BODY:
				sendFailureMessage(new EmptyFileUploadBodyException(), status);
				break;
			// Codes with a public constant but no case also land here. For example, 1038 arrives
			// as an UnknowException whose message is "Response status: 1038" followed by the full
			// body.
			default:
				sendFailureMessage(new UnknowException("Response status: " + backendStatus.status + "\nThe full error is: " + status), status);
				MixpanelProvider.getAndroid().trackNastyError("unknown_backend_response", new StringBuilder(String.valueOf(backendStatus.status)).append(": ").append(backendStatus.msg).toString());
				break;
			}
		}
		catch (Exception e) {
			sendFailureMessage(e, status);
			MixpanelProvider.getAndroid().trackNastyError("unparseable_backend_response", e.getMessage());
		}
	}
	
	/**
	 * Logs the transport error before the superclass's normal failure handling runs.
	 */
	@Override
	public void onFailure(Throwable e) {
		Log.e(TAG, "The remote call failed", e);
		super.onFailure(e);
	}

	
	/**
	 * Each exception's serialVersionUID equals the backend code it stands for, such as 1000 for
	 * ERROR_DUMMY.
	 */
	public class DummyException extends Throwable {
		private static final long serialVersionUID = 1000L;
	}
	
	public class InvalidApplicationException extends Throwable {
		private static final long serialVersionUID = 1001L;
	}
	
	public class AlreadyUserException extends Throwable {
		private static final long serialVersionUID = 1002L;
	}
	
	public class UserNoMatchException extends Throwable {
		private static final long serialVersionUID = 1003L;
	}
	
	public class UnkwonEntityException extends Throwable {
		private static final long serialVersionUID = 1006L;
	}
	
	public class LabelAlreadyExistsException extends Throwable {
		private static final long serialVersionUID = 1010L;
	}

	public class StorageViolationException extends Throwable {
		private static final long serialVersionUID = 1022L;
	}

	public class InvalidParameterException extends Throwable {
		private static final long serialVersionUID = 1023L;
	}

	public class MaxLimitRequestException extends Throwable {
		private static final long serialVersionUID = 1024L;
	}

	/**
	 * Static nested classes like this one can be created without a handler instance. The
	 * non-static ones can only be built inside a handler.
	 */
	public static class StorageFullException extends Throwable {
		private static final long serialVersionUID = 1038L;
	}
	
	public class ServiceConnectedToAnotherUserException extends Throwable {
		private static final long serialVersionUID = 1031L;
	}
	
	public class AlreadyHasPremiumAccountTypeException extends Throwable {
		private static final long serialVersionUID = 1035L;
	}

	/**
	 * Its constructor is private, so only this handler creates it. The default case gives it a
	 * message with the status code and the raw body.
	 */
	public class UnknowException extends Throwable {
		private static final long serialVersionUID = 9999L;

		private UnknowException(String detailMessage) {
			super(detailMessage);
		}
	}

	public class EmptyFileUploadBodyException extends Throwable {
		private static final long serialVersionUID = 1046L;
	}

	public static class PhoneVerificationFailedException extends Throwable {
		private static final long serialVersionUID = 1055L;
	}
	
	public static class UserHasNoVerifiedNumberException extends Throwable {
		private static final long serialVersionUID = 1054L;
	}

	public static class PhoneVerificationSentFailedException extends Throwable {
		private static final long serialVersionUID = 1052L;
	}

}

// Stand-in for MobSMS's SMSSDK: getVerificationCode asks the app's stand-in server (POST SysConfig.SERVER_URL +
// "/sms/code.json", phone=<phone>) on a background thread and answers every registered handler with
// afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, reply "data"), or RESULT_ERROR with a Throwable whose
// message is {"detail": <reason>}.
package cn.smssdk;

import com.jalrirel.xms.SysConfig;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;
	public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
	public static final int EVENT_GET_VOICE_VERIFICATION_CODE = 8;

	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();

	public static void registerEventHandler(EventHandler handler) {
		handlers.add(handler);
	}

	public static void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}

	/**
	 * The country argument is ignored in this stub, unlike MobSMS, which reads it as the dialling
	 * zone of the phone number.
	 */
	public static void getVerificationCode(String country, final String phone) {
		new Thread(() -> {
			int result;
			Object data;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(SysConfig.SERVER_URL + "/sms/code.json").openConnection();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(("phone=" + URLEncoder.encode(phone, "UTF-8")).getBytes("UTF-8"));
				}
				JSONObject reply;
				try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
					reply = new JSONObject(in.useDelimiter("\\A").next());
				}
				if (reply.optInt("result") == 200) {
					result = RESULT_COMPLETE;
					data = reply.opt("data");
				} else {
					result = RESULT_ERROR;
					data = failure(reply.optString("msg"));
				}
			} catch (Exception e) {
				result = RESULT_ERROR;
				data = failure(e.toString());
			}
			for (EventHandler handler : handlers)
				handler.afterEvent(EVENT_GET_VERIFICATION_CODE, result, data);
		}).start();
	}

	/**
	 * Only "detail" is set here; MobSMS error messages also carry a numeric "status", which reads
	 * as absent.
	 */
	private static Throwable failure(String detail) {
		return new Throwable(new JSONObject(Collections.singletonMap("detail", detail)).toString());
	}
}

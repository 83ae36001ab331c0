/*
 * Sends a batch of purchase tokens to the service server as a JSON POST on a background thread,
 * and turns the server's JSON reply into PurchaseItem2 records. doInBackground checks the
 * requests, then calls request(), which writes the body through writePostData, follows redirects
 * by hand and returns the raw bytes. It then calls parseResponse, which builds one record per
 * array entry with parsePurchaseRecord. All helpers report failure by filling errorCode and
 * errorMessage on one shared ValidationResult, and a non-null errorCode stops the pipeline. On the
 * main thread, onPostExecute routes the result to the listener's success or failure callback, and
 * onCancelled routes cancellation to the listener.
 */
package jp.ne.cytemex.ibispaintx.app.purchase;

import android.os.AsyncTask;
import android.util.JsonWriter;
import android.webkit.CookieManager;

import app.diagnostics.DebugLog;
import app.diagnostics.ErrorMessages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サービスサーバに問い合わせて購入トークンを検証するクラスです。
 */
public class PurchaseTokenValidator extends AsyncTask<PurchaseTokenValidator.TokenRequest, Void, PurchaseTokenValidator.ValidationResult>
{
	/**
	 * コンストラクタです。
	 */
	public PurchaseTokenValidator()
	{
		super();
	}

	/**
	 * 購入トークンの検証結果を表すクラスです。
	 */
	public class ValidationResult
	{
		/**
		 * リクエストしたオブジェクト。
		 */
		List<TokenRequest> requests = null;

		/**
		 * エラーコード。
		 */
		ErrorCode errorCode = null;

		/**
		 * エラーメッセージ。
		 */
		String errorMessage = null;

		/**
		 * 購入トークン情報。
		 */
		List<PurchaseItem2> purchases = null;
	}

	/**
	 * エラーコード表すクラスです。
	 */
	public enum ErrorCode
	{
		/**
		 * Set only by doInBackground after both sending and parsing succeed; every other path
		 * leaves a failure code or null.
		 */
		NoError,
		/**
		 * Used for rejected or empty input to doInBackground or a helper, for a null result in
		 * onPostExecute, and for a NoError result whose purchase list is null.
		 */
		InvalidParameter,
		/**
		 * Used for URL and I/O errors, other throwables, too many redirects, and a server "result"
		 * value of 0.
		 */
		FailRequest,
		/**
		 * Used when the response cannot be decoded with the service charset or is not valid JSON,
		 * including missing required keys.
		 */
		FailParseResponse,
		/**
		 * Used for an unexpected HTTP status, a redirect without a Location header, an empty body,
		 * or a purchase record with an empty token or an unknown item.
		 */
		BadResponse,
		/**
		 * Used when the server's "result" value is -1.
		 */
		InvalidToken,
	}

	/**
	 * 購入トークン情報を表すクラスです。
	 */
	public static class TokenRequest
	{
		/**
		 * 購入する課金アイテムです。
		 */
		PurchaseItem item = PurchaseItem.NONE;

		/**
		 * 購入トークンです。
		 */
		String token = "";

		/**
		 * 強制フラグです。
		 */
		boolean force = false;
	}

	/**
	 * 非同期処理の完了時またはキャンセル時に呼び出されるリスナーのインターフェースです。
	 */
	public interface ValidationListener
	{
		/**
		 * 購入トークンの検証が完了した時に呼び出されます。
		 * @param sender 送信者。
		 * @param result 購入アイテムの一覧。
		 */
		void onValidated(PurchaseTokenValidator sender, List<PurchaseItem2> result);

		/**
		 * 購入トークンの検証に失敗した時に呼び出されます。
		 * @param sender 送信者。
		 * @param requests リクエストしたオブジェクト。
		 * @param errorCode エラーコード。
		 * @param errorMessage エラーメッセージ。
		 */
		void onValidationFailed(PurchaseTokenValidator sender, List<TokenRequest> requests, ErrorCode errorCode, String errorMessage);

		/**
		 * 非同期処理がキャンセルされた時に呼び出されます。
		 * @param sender 送信者。
		 */
		void onValidationCancelled(PurchaseTokenValidator sender);
	};

	/**
	 * リスナーです。
	 */
	private ValidationListener listener = null;

	/**
	 * 購入トークンの検証が完了した時の通知を受け取るリスナーを設定します。
	 * @param listener リスナー。
	 */
	public void setListener(ValidationListener listener)
	{
		// The listener is read only in onPostExecute and onCancelled, so it must be set before the
		// task finishes. If it is null, the outcome is dropped silently.
		this.listener = listener;
	}

	/**
	 * 購入トークンの検証をサーバに問い合わせます。
	 *
	 * Note: 本メソッドはバックグランドスレッドで呼び出されます。メインスレッドでは呼び出さないようにしてください。
	 *
	 * @param params 購入トークン情報です。
	 * @return 購入トークンの検証結果です。
	 */
	@Override
	protected ValidationResult doInBackground(TokenRequest... params)
	{
		// Returning null after cancellation is fine because AsyncTask then calls onCancelled
		// instead of onPostExecute.
		if (isCancelled())
		{
			return null;
		}

		ValidationResult result;
		if (params == null || params.length == 0)
		{
			result = new ValidationResult();
			result.errorCode = ErrorCode.InvalidParameter;
			// The short "At n" messages are fixed markers that tell apart the check points that
			// produce InvalidParameter.
			result.errorMessage = "At 1";
			return result;
		}

		// 購入トークンを問い合わせます。
		long timeStart = System.currentTimeMillis();
		DebugLog.logInfo("PurchaseTokenValidator", "doInBackground: Request start.");

		// パラメータの確認
		List<TokenRequest> requests = new ArrayList<>(params.length);
		// A single bad entry rejects the whole batch, so nothing is sent. An item that is null,
		// NONE, DEFAULT or RESTORE, or a null or empty token, fails this check.
		for (TokenRequest request: params)
		{
			if (request.item == null || request.item == PurchaseItem.NONE || request.item == PurchaseItem.DEFAULT || request.item == PurchaseItem.RESTORE ||
			    request.token == null || request.token.length() <= 0)
			{
				result = new ValidationResult();
				result.errorCode = ErrorCode.InvalidParameter;
				result.errorMessage = "At 2";
				return result;
			}
			requests.add(request);
		}

		// The result is created only after every request passes. For the two earlier
		// InvalidParameter returns, requests stays null, and that null reaches onValidationFailed.
		result = new ValidationResult();

		result.requests = requests;

		// request() returns null both on failure and on cancellation, so the code checks
		// result.errorCode and isCancelled() rather than the return value.
		byte[] responseBody = request(requests, result);
		// This check must come before the errorCode check. A cancellation inside request() returns
		// null without setting errorCode, and parseResponse would then wrongly report
		// InvalidParameter "At 4".
		if (isCancelled())
		{
			return null;
		}
		if (result.errorCode != null)
		{
			DebugLog.logError("PurchaseTokenValidator", "doInBackground: Request was failed: " + result.errorCode + ", error=" + result.errorMessage);
			return result;
		}

		// サーバから受け取ったデータをパースします。
		List<PurchaseItem2> purchases = parseResponse(responseBody, result);
		if (isCancelled())
		{
			return null;
		}
		if (result.errorCode != null)
		{
			DebugLog.logError("PurchaseTokenValidator", "doInBackground: Request was failed: " + result.errorCode + ", error=" + result.errorMessage);
			return result;
		}

		// パースできたらここに来ます。
		long timeEnd = System.currentTimeMillis();
		DebugLog.logInfo("PurchaseTokenValidator", "doInBackground: Request end time:" + (timeEnd - timeStart) + "ms");

		// errorCode is still null at this point, which means neither helper recorded a failure.
		result.errorCode = ErrorCode.NoError;
		result.purchases = purchases;
		return result;
	}

	/**
	 * 購入トークンの検証のリクエストを送信します。
	 *
	 * @param list 購入トークン情報の一覧です。
	 * @param result 検証結果の情報です。
	 * @return サーバから応答を示す文字列のバイト配列です。リクエストの送信に失敗した場合には null を返します。
	 */
	private byte[] request(List<TokenRequest> list, ValidationResult result)
	{
		// パラメータの確認
		if (list == null || result == null)
		{
			if (result != null)
			{
				result.errorCode = ErrorCode.InvalidParameter;
				result.errorMessage = "At 2";
			}
			return null;
		}

		final String anchor = "request: ";
		final int bufferSize = 4096;
		final String contentType = "Content-Type";
		final String location = "Location";
		final String setCookie = "Set-Cookie";

		// Cookies go through the shared WebView CookieManager, so session cookies set by this
		// server are stored and sent back on each hop of the loop below.
		CookieManager cookieManager = CookieManager.getInstance();

		HttpURLConnection connection = null;
		try
		{
			int maxCount = ApplicationUtil.getMaximumRedirectCount();
			int redirectCount = 0;
			String charset = ApplicationUtil.getServiceCharacterSet();
			URL url = new URL(ApplicationUtil.getServiceUrl() + "manageSubscription.jsp");
			// The first hop is always a POST. After a redirect, the code keeps POST only for 307
			// and 308.
			boolean post = true;
			// Each pass opens a fresh connection to the current url. The loop ends with break on
			// success, continue on a redirect, or return on failure.
			while (true)
			{
				// 別スレッドからキャンセルされたかどうかを確認します。
				if (isCancelled())
				{
					return null;
				}

				// サーバ接続のセットアップ
				connection = (HttpURLConnection) url.openConnection();

				// 受信の待ち受け時間を設定します。
				connection.setReadTimeout(ApplicationUtil.getReadTimeout());

				// 接続をタイムアウトする時間を設定します。
				connection.setConnectTimeout(ApplicationUtil.getConnectionTimeout());

				// リダイレクトが自動で発生しないようにします。リダイレクトは後ほど自前で処理します。
				connection.setInstanceFollowRedirects(false);

				// カスタムヘッダを追加します。
				connection.setRequestProperty(ApplicationUtil.getHttpRequestCustomHeaderName(), ApplicationUtil.getHttpRequestCustomHeaderValue());

				// 設定するCookieがあるかどうかを確認します。
				String requestCookies = cookieManager.getCookie(url.toString());
				if (requestCookies != null && requestCookies.length() > 0)
				{
					DebugLog.logDebug("PurchaseTokenValidator", anchor + "requestCookies are set.");
					connection.addRequestProperty("Cookie", requestCookies);
				}

				// 受取は設定します。
				connection.setDoInput(true);

				// POST の場合は POST データを書き込みます。
				if (post)
				{
					// Calling getOutputStream() implicitly connects and sends the headers, so
					// every request property must be set before this block.
					connection.setRequestProperty(contentType, "application/json");
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					OutputStream out = connection.getOutputStream();
					// The body is rebuilt from list on every POST hop, so a 307 or 308 redirect
					// resends the same JSON.
					writePostData(list, new BufferedOutputStream(out), charset);
				}
				else
				{
					connection.setRequestMethod("GET");
				}

				// connect() has no effect when getOutputStream() has already connected the POST.
				// It matters only for the GET path.
				connection.connect();

				// サーバからの応答を確認します。
				int responseCode = connection.getResponseCode();

				// 新たな Cookie を取得します。
				String newCookie = connection.getHeaderField(setCookie);
				if (newCookie != null && newCookie.length() > 0)
				{
					DebugLog.logDebug("PurchaseTokenValidator", anchor + setCookie + " received.");
					// The cookie is stored under the URL that sent it, before any redirect changes
					// url.
					cookieManager.setCookie(url.toExternalForm(), newCookie);
				}

				// リクエストが正常にできたかどうかを確認します。
				if (responseCode <= 206)
				{
					// ここに来れば正常です。
					break;
				}

				// リダイレクトが発生したかどうかを確認します。
				if (responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307 || responseCode == 308)
				{
					// 一定回数以上のリダイレクトは失敗とします。
					redirectCount++;
					// The counter is raised before the comparison, so exactly maxCount redirects
					// are allowed. With maxCount 3, the fourth redirect fails.
					if (redirectCount > maxCount)
					{
						DebugLog.logWarning("PurchaseTokenValidator", anchor + "Too many redirection: " + redirectCount);
						result.errorCode = ErrorCode.FailRequest;
						result.errorMessage = "Too many redirection.";
						return null;
					}

					// リダイレクト先のURLを取得します。
					String locationStr = connection.getHeaderField(location);
					DebugLog.logDebug("PurchaseTokenValidator", anchor + "Location header value=" + locationStr);
					if (locationStr != null)
					{
						// リダイレクト先に同じPOSTデータを送るかどうかをステータスコードにより確認します。
						post = responseCode == 307 || responseCode == 308;

						// リダイレクト先のURLを構築して新たな接続を作り直します。
						url = new URL(url, locationStr);
						// The finally block disconnects only the last connection, so each
						// redirected connection must be closed here before its reference is
						// replaced.
						connection.disconnect();

						// リダイレクト先に再接続します。
						continue;
					}
					else
					{
						// リダイレクト先のURLが存在しないので失敗とする。
						DebugLog.logWarning("PurchaseTokenValidator", anchor + "Redirect location is null.");
						result.errorCode = ErrorCode.BadResponse;
						result.errorMessage = "Couldn't get the target of the redirection from the server.";
						return null;
					}
				}

				// Any other status, such as 404 or 500, is reported as BadResponse with the bare
				// code as its message, for example "500".
				result.errorCode = ErrorCode.BadResponse;
				result.errorMessage = String.valueOf(responseCode);
				return null;
			}

			// 受信したデータを読み込みます。
			byte[] buffer = new byte[bufferSize];
			InputStream in = new BufferedInputStream(connection.getInputStream());

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			while (true)
			{
				// 送信されてきたデータを読み取ります。
				int length = in.read(buffer);
				if (length == -1)
				{
					// 全てを読み込んだら終了します。
					break;
				}

				// 読み込んだ内容をバッファに保存しておきます。後から一括して処理するためです。
				content.write(buffer, 0, length);
			}
			// An empty body yields an empty array here. parseResponse then turns it into
			// BadResponse "Response is empty.".
			return content.toByteArray();
		}
		catch (MalformedURLException e)
		{
			DebugLog.logErrorThrowable("PurchaseTokenValidator", anchor + "Request URL is invalid.", e);
			result.errorCode = ErrorCode.FailRequest;
			result.errorMessage = ErrorMessages.buildMessage("Request URL is invalid.", e);
		}
		catch (IOException e)
		{
			DebugLog.logErrorThrowable("PurchaseTokenValidator", anchor + "An I/O error occurred.", e);
			result.errorCode = ErrorCode.FailRequest;
			result.errorMessage = ErrorMessages.buildMessage("I/O error occurred.", e);
		}
		catch (Throwable th)
		{
			DebugLog.logErrorThrowable("PurchaseTokenValidator", anchor + "An error occurred.", th);
			result.errorCode = ErrorCode.FailRequest;
			result.errorMessage = ErrorMessages.buildMessage("An error occurred.", th);
		}
		finally
		{
			// This runs on every exit, including after the body has been copied on success.
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		// Reached only after one of the catch blocks has recorded FailRequest.
		return null;
	}

	/**
	 * POST リクエストの BODY の内容を書き込みます。
	 * @param list 購入トークン情報の一覧です。
	 * @param out POST リクエストの BODY を送信するストリームです。
	 * @param charset 文字セットです。
	 * @throws IOException 書き込み時にエラーが発生した場合にスローされます。
	 */
	private void writePostData(List<TokenRequest> list, OutputStream out, String charset) throws IOException
	{
		final String anchor = "writePostData: ";

		// On this path nothing is written and out is not closed.
		if (list == null || out == null || charset == null)
		{
			DebugLog.logWarning("PurchaseTokenValidator", anchor + "Parameter(s) is/are invalid.");
			return;
		}

		// The body has this shape:
		// {"mode":"token","terminal_id":…,"platform_type":…,"application_type":…,"purchase_tokens":[{"item":code,"token":…,"force":false}],"language":…}.
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, charset));
		writer.beginObject();

		writer.name("mode").value("token");

		ConfigurationChunk config = ConfigurationChunk.getInstance();
		writer.name("terminal_id").value(config.getDeviceUUID());
		writer.name("platform_type").value(ApplicationUtil.getPlatformType());
		writer.name("application_type").value(ApplicationUtil.getApplicationType());

		writer.name("purchase_tokens").beginArray();
		for (TokenRequest request: list)
		{
			writer.beginObject();
			// request.item is non-null here only because doInBackground already rejected null
			// items.
			writer.name("item").value(request.item.getCode());
			writer.name("token").value(request.token);
			writer.name("force").value(request.force);
			writer.endObject();
		}
		writer.endArray();

		writer.name("language").value(ApplicationUtil.getLanguage());

		writer.endObject();
		// Closing flushes the writer and buffered stream and closes the connection's output
		// stream. Without it, the body might not be fully sent.
		writer.close();
	}

	/**
	 * doInBackground() の結果に応じた処理を行います。
	 * @param result 購入トークンの検証結果です。
	 */
	@Override
	protected void onPostExecute(ValidationResult result)
	{
		final String anchor = "onPostExecute: ";

		// 検証結果を確認します。
		if (result == null)
		{
			DebugLog.logWarning("PurchaseTokenValidator", anchor + "Result object is null.");
			if (listener != null)
			{
				listener.onValidationFailed(this, null, ErrorCode.InvalidParameter, "At 5");
			}
			return;
		}
		if (result.errorCode == ErrorCode.NoError)
		{
			List<PurchaseItem2> purchases = result.purchases;
			// On the shown success path purchases is always set, possibly to an empty list. A null
			// value is still reported as failure "At 6".
			if (purchases == null)
			{
				DebugLog.logWarning("PurchaseTokenValidator", anchor + "purchaseItemList is null.");
				if (listener != null)
				{
					listener.onValidationFailed(this, result.requests, ErrorCode.InvalidParameter, "At 6");
				}
			}
			else
			{
				if (listener != null)
				{
					listener.onValidated(this, purchases);
				}
			}
		}
		else
		{
			if (listener != null)
			{
				// For the "At 1" and "At 2" failures, result.requests is null, so listeners must
				// accept a null list.
				listener.onValidationFailed(this, result.requests, result.errorCode, result.errorMessage);
			}
		}
	}

	/**
	 * 非同期処理がキャンセルされた時に呼び出されます。
	 */
	@Override
	protected void onCancelled()
	{
		if (listener != null)
		{
			listener.onValidationCancelled(this);
		}
	}

	/**
	 * サーバから受け取った応答をパースします。
	 * @param responseBody サーバから応答を示すデータです。
	 * @param result 認証トークンを取得した結果です。
	 * @return 課金アイテムの一覧。
	 */
	private List<PurchaseItem2> parseResponse(byte[] responseBody, ValidationResult result)
	{
		final String anchor = "parseResponse: ";

		// パラメータの確認
		if (responseBody == null || result == null)
		{
			if (result != null)
			{
				result.errorCode = ErrorCode.InvalidParameter;
				result.errorMessage = "At 4";
			}
			return null;
		}

		// 受信データの文字セットに応じた文字列変換をします。
		String charset = ApplicationUtil.getServiceCharacterSet();
		JSONObject jsonObject;
		try
		{
			// The bytes are decoded with the same service charset used for the request. An unknown
			// charset name raises UnsupportedEncodingException, which is reported as
			// FailParseResponse.
			String str = new String(responseBody, charset);
			if (str.length() <= 0)
			{
				DebugLog.logError("PurchaseTokenValidator", anchor + "Response is empty.");
				result.errorCode = ErrorCode.BadResponse;
				result.errorMessage = "Response is empty.";
				return null;
			}

			// 受信したデータに誤りが無いかどうかを確認します。
			jsonObject = new JSONObject(str);
		}
		catch (UnsupportedEncodingException e)
		{
			DebugLog.logErrorThrowable("PurchaseTokenValidator", anchor + "Invalid character set: " + charset, e);
			result.errorCode = ErrorCode.FailParseResponse;
			result.errorMessage = ErrorMessages.buildMessage("Invalid character set.", e);
			return null;
		}
		catch (JSONException e)
		{
			DebugLog.logErrorThrowable("PurchaseTokenValidator", anchor + "Failed to parse the response as JSON object.", e);
			result.errorCode = ErrorCode.FailParseResponse;
			result.errorMessage = ErrorMessages.buildMessage("Failed to parse the response.", e);
			return null;
		}

		try
		{
			// 応答の結果コードを確認します。
			int errorCode = jsonObject.getInt("result");
			// 0 maps to FailRequest and -1 maps to InvalidToken, each using the server's "error"
			// text or the localized "Unknown". Any other value, such as 1, counts as success.
			if (errorCode == 0)
			{
				result.errorCode = ErrorCode.FailRequest;
				result.errorMessage = jsonObject.optString("error", StringResource.getInstance().getText("Unknown"));
				return null;
			}
			else if (errorCode == -1)
			{
				result.errorCode = ErrorCode.InvalidToken;
				result.errorMessage = jsonObject.optString("error", StringResource.getInstance().getText("Unknown"));
				return null;
			}

			// The "purchases" key is required. An empty array yields an empty list, which still
			// counts as success.
			JSONArray array = jsonObject.getJSONArray("purchases");
			int length = array.length();
			List<PurchaseItem2> list = new ArrayList<>(length);
			for (int i = 0; i < length; i++)
			{
				// 購入データをパースします。
				PurchaseItem2 item = parsePurchaseRecord(array.getJSONObject(i), result);
				// The first bad record fails the whole response, so no partial list is returned.
				if (result.errorCode != null)
				{
					return null;
				}
				list.add(item);
			}

			return list;
		}
		catch (JSONException e)
		{
			DebugLog.logErrorThrowable("PurchaseTokenValidator", anchor + "Failed to parse the response as JSON object.", e);
			result.errorCode = ErrorCode.FailParseResponse;
			result.errorMessage = ErrorMessages.buildMessage("Failed to parse the response.", e);
			return null;
		}
	}

	/**
	 * 購入データをパースします。
	 * @param jsonObject 購入データです。
	 * @param result 検証結果の情報です。
	 * @return パースした購入データです。失敗した場合は null を返します。
	 */
	private PurchaseItem2 parsePurchaseRecord(JSONObject jsonObject, ValidationResult result) throws JSONException
	{
		final String anchor = "parsePurchaseJsonObject: ";

		// パラメータの確認
		if (jsonObject == null || result == null)
		{
			if (result != null)
			{
				result.errorCode = ErrorCode.InvalidParameter;
				result.errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
			}
			return null;
		}

		PurchaseItem2 purchaseItem = new PurchaseItem2();

		// "token", "item", "last_purchase_date" and "last_purchase_id" are required. A missing key
		// throws JSONException, which parseResponse reports as FailParseResponse.
		String token  = jsonObject.getString("token");
		if (token.length() <= 0)
		{
			DebugLog.logError("PurchaseTokenValidator", anchor + "The value of token key is empty.");
			result.errorCode = ErrorCode.BadResponse;
			result.errorMessage = "Invalid value for token.";
			return null;
		}

		purchaseItem.setData(token);

		int code = jsonObject.getInt("item");
		PurchaseItem item = PurchaseItem.fromCode(code);
		// An item code that maps to NONE is rejected as BadResponse, and the code is quoted in the
		// message.
		if (item == PurchaseItem.NONE)
		{
			DebugLog.logError("PurchaseTokenValidator", anchor + "Invalid value for item key: " + code);
			result.errorCode = ErrorCode.BadResponse;
			result.errorMessage = "Invalid value for purchase item: " + code;
			return null;
		}

		purchaseItem.setItem(item);
		// The purchase type comes from the item itself, not from the response.
		purchaseItem.setType(item.getType());

		purchaseItem.setLastPurchaseDate(jsonObject.getLong("last_purchase_date"));
		purchaseItem.setLastPurchaseId(jsonObject.getString("last_purchase_id"));

		// cancel_date defaults to 0 when absent. It is stored only when positive, so otherwise
		// PurchaseItem2 keeps its own default.
		long cancelDate = jsonObject.optLong("cancel_date", 0);
		if (cancelDate > 0)
		{
			purchaseItem.setCancellationDate(cancelDate);
		}
		purchaseItem.setCancellationReason(CancelReason.fromCode(jsonObject.optInt("cancel_reason", 0)));
		purchaseItem.setFirstPurchaseDate(jsonObject.optLong("first_purchase_date", 0));
		String optionalString;
		// first_purchase_id is stored only when present. With the null fallback, a missing key
		// leaves the field untouched.
		if ((optionalString = jsonObject.optString("first_purchase_id", null)) != null)
		{
			purchaseItem.setFirstPurchaseId(optionalString);
		}
		purchaseItem.setLastExpireDate(jsonObject.optLong("last_expire_date", 0));
		purchaseItem.setTrial(jsonObject.optBoolean("trial_mode", false));
		purchaseItem.setTest(jsonObject.optBoolean("test_flag", false));
		purchaseItem.setAutoRenewal(jsonObject.optBoolean("renew_state", false));

		PurchaseState state;
		// The purchase counts as Canceled only when a cancel date exists and is already past by
		// the device clock. The value is compared directly with System.currentTimeMillis(), so it
		// is read as epoch milliseconds, and a future cancel date still gives Purchased.
		if (cancelDate != 0 && System.currentTimeMillis() > cancelDate)
		{
			state = PurchaseState.Canceled;
		}
		else
		{
			state = PurchaseState.Purchased;
		}
		purchaseItem.setState(state);
		return purchaseItem;
	}
}

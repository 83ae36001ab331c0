/*
 * Carries an error raised by native code, keeping a 64-bit code, a type number, a plain message
 * and a detail message beside the standard Throwable message. The coded constructors build the
 * Throwable message as CODE:0x, sixteen hex digits and the plain message in parentheses. The
 * String constructors parse that same form back, so the code and the plain text survive being
 * passed around as one string. The constants name known codes, and isMemoryError compares against
 * three of them.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import app.diagnostics.DebugLog;

public class NativeException extends Exception
{
	private static final long serialVersionUID = 4990393374758537677L;

	// コード種別
	public static final long CODE_GENERAL_TYPE = 0x0001000000000000L;

	// コード種別：一般系
	public static final long CODE_INVALID_PARAMETER = 0x0001000100000000L;
	public static final long CODE_ILLEGAL_STATE = 0x0001000200000000L;
	public static final long CODE_MEMORY_BAD_ALLOC = 0x0001000300000000L;
	public static final long CODE_GL_OUT_OF_MEMORY = 0x0001000400000000L;
	public static final long CODE_OUT_OF_MEMORY = 0x0001000500000000L;
	public static final long CODE_INITIALIZE_FAILED = 0x0001001000000000L;

	// コード種別：ベクター変換系
	public static final long CODE_VECTOR_CONVERTER_VECTOR_FILE_MASK = 0xC001000000000000L;
	public static final long CODE_VECTOR_CONVERTER_VECTOR_FILE_NO_COMPLETE_IMAGE = 0xC001000100000000L;
	public static final long CODE_VECTOR_CONVERTER_VECTOR_FILE_INVALID_COMPLETE_IMAGE = 0xC001000200000000L;

	public static final long CODE_VECTOR_CONVERTER_MOVIE_MASK = 0xC002000000000000L;
	public static final long CODE_VECTOR_CONVERTER_MOVIE_INITIALIZE_FAILED = 0xC002000100000000L;
	public static final long CODE_VECTOR_CONVERTER_MOVIE_CREATE_FAILED = 0xC002000200000000L;
	public static final long CODE_VECTOR_CONVERTER_MOVIE_NO_SUPPORT_FORMAT = 0xC002000300000000L;

	// コード種別：ベクタープレイヤー系
	public static final long CODE_VECTOR_PLAYER_FILE_MASK = 0xB001000000000000L;
	public static final long CODE_VECTOR_PLAYER_FILE_DAMAGED = 0xB001000100000000L;
	public static final long CODE_VECTOR_PLAYER_FILE_INVALID_FORMAT = 0xB001000200000000L;

	public static final long CODE_VECTOR_PLAYER_CHUNK_MASK = 0xB002000000000000L;
	public static final long CODE_VECTOR_PLAYER_CHUNK_INVALID_VALUE = 0xB002000100000000L;
	public static final long CODE_VECTOR_PLAYER_CHUNK_INCONSISTENT = 0xB002000200000000L;

	public static final long CODE_VECTOR_PLAYER_NOT_SUPPORT_MASK = 0xB003000000000000L;
	public static final long CODE_VECTOR_PLAYER_NOT_SUPPORT_OVER_LAYER_NUM = 0xB003000100000000L;

	// コード種別：ファイル系
	public static final long CODE_FILE_TYPE = 0x1001000000000000L;
	public static final long CODE_FILE_OPEN = 0x1001000100000000L;
	public static final long CODE_FILE_NO_OPEN = 0x1001000200000000L;
	public static final long CODE_FILE_FLUSH = 0x1001000300000000L;
	public static final long CODE_FILE_EOF = 0x1001000400000000L;
	public static final long CODE_FILE_WRITE = 0x1001002100000000L;
	public static final long CODE_FILE_READ = 0x1001002200000000L;
	public static final long CODE_FILE_SKIP = 0x1001002300000000L;
	public static final long CODE_FILE_DELETE = 0x1001002400000000L;
	public static final long CODE_FILE_INFORMATION = 0x1001002500000000L;
	public static final long CODE_CREATE_DIRECTORY = 0x1001002600000000L;
	public static final long CODE_FILE_MOVE = 0x1001002700000000L;
	public static final long CODE_FILE_NOT_FOUND = 0x1001002800000000L;
	public static final long CODE_FILE_NO_SPACE = 0x1001002900000000L;
	public static final long CODE_DELETE_DIRECTORY = 0x1001002A00000000L;
	public static final long CODE_FILE_TRUNCATE = 0x1001002B00000000L;
	public static final long CODE_FILE_COPY = 0x1001002C00000000L;

	// コード種別：チャンク読み書き系
	public static final long CODE_CHUNK_MASK = 0xCE00000000000000L;	// エラーコードサブ種別マスク
	public static final long CODE_CHUNK_READ = 0xCE00000100000000L;
	public static final long CODE_CHUNK_WRITE = 0xCE00000200000000L;

	// コード種別：各種データ系
	public static final long CODE_DATA_TYPE = 0x2001000000000000L;
	public static final long CODE_DATA_UNICODE_FORMAT = 0x2001001000000000L;
	public static final long CODE_DATA_UTF8_FORMAT = 0x2001001100000000L;
	public static final long CODE_DATA_IMAGE_FORMAT = 0x2001001200000000L;

	// コード種別：システム系
	public static final long CODE_SYSTEM_TYPE = 0x4001000000000000L;
	public static final long CODE_SYSTEM_ATTRIBUTE = 0x4001001000000000L;


	/**
	 * Zero when no code was given or none could be parsed from the message.
	 */
	private long errorCode;
	/**
	 * Set only by the four-argument constructor; every other constructor leaves it 0.
	 */
	private int errorType;
	/**
	 * Message text without the CODE prefix; the String constructors fill it through
	 * extractErrorMessage.
	 */
	private String errorMessage;
	/**
	 * Extra text kept apart from the Throwable message; only the two coded constructors set it.
	 */
	private String detailMessage;

	// コンストラクタ
	public NativeException()
	{
		super();
		this.errorCode = 0;
		this.errorType = 0;
		this.errorMessage = null;
		this.detailMessage = null;
	}

	// エラーコードを解析して返す。
	private long parseErrorCode(String message)
	{
		// Stays 0 when the prefix is missing, nothing follows it, or the hex does not parse.
		long retCode = 0;

		// [?] エラーコードが存在した。
		if(message != null && message.startsWith("CODE:0x"))
		{
			// エラーコードらしき文字列を取り出す。
			String codeMessage = message.substring(7);

			// メッセージを除外する。
			int index = codeMessage.indexOf('(');
			if(index != -1)
			{
				codeMessage = codeMessage.substring(0, index);
			}

			// [?] コード文字列が存在した。
			if(codeMessage.length() > 0)
			{
				// 数値に変換する。
				try
				{
					// For 'CODE:0x0001000100000000(bad)' the text after the seven-character prefix
					// is cut at '(' and gives CODE_INVALID_PARAMETER; parseUnsignedLong also
					// accepts values above Long.MAX_VALUE, so codes starting with C or B parse to
					// negative longs equal to their constants.
					retCode = Long.parseUnsignedLong(codeMessage, 16);
				}
				catch(NumberFormatException e)
				{
					DebugLog.logWarning("NativeException", "Invalid error code:" + codeMessage);
				}
			}
		}

		return(retCode);
	}

	// メッセージからエラーコードを除去した文字列を返す。
	private String extractErrorMessage(String message)
	{
		// [?] 引数が異常。
		if(message == null)
		{
			return(null);
		}

		// Without a '(' or a trailing ')', the whole message is returned unchanged, prefix
		// included; 'CODE:0x00ff(disk full)' yields 'disk full', and 'CODE:0x1(a(b))' yields
		// 'a(b)' because the split is at the first '('.
		String extractMessage = message;

		// [?] エラーコードらしき文字列を含んでいる。
		if(message != null && message.length() > 0 && message.startsWith("CODE:0x"))
		{
			// エラーコードらしき文字列を取り出す。
			String codeMessage = message.substring(7);

			// コードのメッセージ部分を分離する。
			int index = codeMessage.indexOf('(');
			if(index != -1)
			{
				// 「(」より後ろのメッセージ部分を取り出す。
				String subMessage = codeMessage.substring(index + 1);

				// 「)」を除去した文字列を取り出す。
				if(subMessage.endsWith(")"))
				{
					extractMessage = subMessage.substring(0, subMessage.length() - 1);
				}
			}
		}

		return(extractMessage);

	}// extractErrorMessage()

	// エラーコードをエラーメッセージに埋め込んだメッセージを作成して返す。
	private static String formatCodeMessage(long errorCode, String errorMessage)
	{
		// %016x zero-pads to sixteen hex digits and prints negative longs in their unsigned form,
		// so the result parses back through parseErrorCode; a null errorMessage prints as 'null'
		// inside the parentheses.
		String retMessage = String.format("CODE:0x%016x(%s)", errorCode, errorMessage);

		return(retMessage);
	}

	// 指定の文字列の後ろに現在のメッセージを付け足したメッセージを作成して返す。
	public String appendMessage(String message)
	{
		// 引数が無ければ何もしない。
		if(message == null)
		{
			// A null prefix gives null even when this exception has text of its own.
			return(null);
		}

		// 本来のエラー情報を持っている。
		String originMessage = null;
		// Prefers the plain message and falls back to the Throwable message, which for coded
		// exceptions still holds the CODE prefix; the prefix 'Save failed' with plain message
		// 'disk full' gives 'Save failed' and 'disk full' on two lines.
		if(this.getErrorMessage() != null && this.getErrorMessage().length() > 0)
		{
			originMessage = this.getErrorMessage();
		}
		else if(this.getMessage() != null && this.getMessage().length() > 0)
		{
			originMessage = this.getMessage();
		}

		// エラー文字列が空の場合もあるのでまず弾く。
		if(originMessage != null && originMessage.length() > 0)
		{
			// 元のエラー文字列を改行区切りで付け足す。
			message = message + '\n' + originMessage;
		}

		// 完成したエラー文字列を返す。
		return(message);
	}

	// メッセージ付きのコンストラクタ。
	public NativeException(String message)
	{
		super(message);
		// Code and plain text both come from the same string, so a message not in CODE form keeps
		// code 0 and uses the full message as plain text.
		this.errorCode = this.parseErrorCode(message);
		this.errorType = 0;
		this.errorMessage = this.extractErrorMessage(message);
		this.detailMessage = null;
	}// NativeException(String)

	// メッセージ付きのコンストラクタ。
	public NativeException(String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = this.parseErrorCode(message);
		this.errorType = 0;
		this.errorMessage = this.extractErrorMessage(message);
		this.detailMessage = null;
	}// NativeException(String, Throwable)

	// コンストラクタ。
	public NativeException(long errorCode, int errorType, String errorMessage, String detailMessage)
	{
		// The Throwable message is built from the code and the plain text, so getMessage returns
		// the CODE form while getErrorMessage returns only the plain text.
		super(NativeException.formatCodeMessage(errorCode, errorMessage));
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
		this.detailMessage = detailMessage;
	}

	// コンストラクタ。
	public NativeException(long errorCode, String errorMessage, String detailMessage, Throwable cause)
	{
		// Same as the constructor above but with a cause; errorType stays 0 because this form
		// takes none.
		super(NativeException.formatCodeMessage(errorCode, errorMessage), cause);
		this.errorCode = errorCode;
		this.errorType = 0;
		this.errorMessage = errorMessage;
		this.detailMessage = detailMessage;
	}

	// causeのみ指定されたコンストラクタ。
	public NativeException(Throwable cause)
	{
		// Throwable derives its own message from the cause here; no code or plain text is parsed
		// from it.
		super(cause);
		this.errorCode = 0;
		this.errorType = 0;
		this.errorMessage = null;
		this.detailMessage = null;
	}


	// getter/setterメソッド
	////////////////////////////////////////////////////////////////////////////////////////////////

	public String getDetailMessage(){ return(this.detailMessage); }

	// エラーコードを返す。
	public long getErrorCode(){ return(this.errorCode); }

	public String getErrorMessage(){ return(this.errorMessage); }

	/**
	 * True only for a non-null, non-empty plain message; the Throwable message is not consulted.
	 */
	public boolean hasMessage(){ return(this.errorMessage != null && this.errorMessage.length() > 0); }

	/**
	 * Matches the code exactly against three constants, so 0 or a code with any other bits set is
	 * not a memory error.
	 */
	public boolean isMemoryError()
	{
		// [?] メモリエラーだった。
		if(this.errorCode == NativeException.CODE_MEMORY_BAD_ALLOC ||
				this.errorCode == NativeException.CODE_GL_OUT_OF_MEMORY ||
				this.errorCode == NativeException.CODE_OUT_OF_MEMORY)
		{
			return(true);
		}
		else
		{
			return(false);
		}
	}

}// NativeException

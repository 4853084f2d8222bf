/*
 * Defines the numeric result codes this client reports, each paired with a Korean user-facing
 * message, plus a lookup from code to message. Success is the only positive code. Failures are
 * negative and grouped by hundreds per area: server around -100, device -120, user -200, service
 * -220, monitor -240, channel and network -300, storage -1000, upload -1100 and download -1200.
 * Callers hold just the int and call getResultMessage when they need text, so every new code needs
 * both a constant here and a matching case below.
 */
package com.miledor.minerva.client.android;

/**
 * Holds only static constants and one static method; nothing here keeps state between calls.
 */
public class Result {
	// Client//

	public static final int RESULT_OK = 1;
	public static final String RESULT_OK_MSG = "작업이  성공 했습니다.";

	/**
	 * Any code the lookup does not recognise also maps to this message, so -1 and an unlisted
	 * value such as 0 produce the same text.
	 */
	public static final int RESULT_UNKNOWN_ERROR = -1;
	public static final String RESULT_UNKNOWN_ERROR_MSG = "알 수 없는 에러입니다.";

	/**
	 * Monitor codes occupy -241 to -243, just above the service block at -221 to -223.
	 */
	public static final int RESULT_MONITOR_NOT_YET_REGISTERED = -241;
	public static final String RESULT_MONITOR_NOT_YET_REGISTERED_MSG = "모니터가 아직 등록되지 않았습니다.";

	public static final int RESULT_MONITOR_ALREADY_REGISTERED = -242;
	public static final String RESULT_MONITOR_ALREADY_REGISTERED_MSG = "이미 모니터가 등록되었습니다";

	public static final int RESULT_MONITOR_ID_NOT_MATCH = -243;
	public static final String RESULT_MONITOR_ID_NOT_MATCH_MSG = "모니터 등록ID가 잘못되었습니다.";

	/**
	 * Connection and argument errors run from -301 to -304 and are still part of the client group,
	 * though they sit in a separate numeric block.
	 */
	public static final int RESULT_CHANNEL_ALREADY_CONNECTED = -301;
	public static final String RESULT_CHANNEL_ALREADY_CONNECTED_MSG = "채널이 이미 연결되어 있습니다.";

	public static final int RESULT_CHANNEL_IS_NOT_AVAILABLE = -302;
	public static final String RESULT_CHANNEL_IS_NOT_AVAILABLE_MSG = "채널이 가용하지 않은 상태입니다.";

	public static final int RESULT_NETWORK_IS_NOT_AVAILABLE = -303;
	public static final String RESULT_NETWORK_IS_NOT_AVAILABLE_MSG = "네트워크 연결이 끊어져 있습니다.";

	public static final int RESULT_INVALID_ARGUMENT = -304;
	public static final String RESULT_INVALID_ARGUMENT_MSG = "전달 인자가 잘못되엇습니다.";

	// Server//
	public static final int RESULT_SERVER_NOT_YET_REGISTERED = -101;
	public static final String RESULT_SERVER_NOT_YET_REGISTERED_MSG = "App 서버가 아직 등록되지 않았습니다.";

	public static final int RESULT_SERVER_ALREADY_REGISTERED = -102;
	public static final String RESULT_SERVER_ALREADY_REGISTERED_MSG = "이미 동일 App 서버가 등록되었습니다";

	public static final int RESULT_OTHER_SERVER_ALREADY_REGISTERED = -103;
	public static final String RESULT_OTHER_SERVER_ALREADY_REGISTERED_MSG = "이미 다른 App 서버가 등록되었습니다";

	public static final int RESULT_SERVER_ID_NOT_MATCH = -104;
	public static final String RESULT_SERVER_ID_NOT_MATCH_MSG = "서버 등록ID가 잘못되었습니다.";

	// Device//
	public static final int RESULT_DEVICE_NOT_YET_REGISTERED = -121;
	public static final String RESULT_DEVICE_NOT_YET_REGISTERED_MSG = "단말이 아직 등록되지 않았습니다.";

	public static final int RESULT_DEVICE_ALREADY_REGISTERED = -122;
	public static final String RESULT_DEVICE_ALREADY_REGISTERED_MSG = "이미 단말이 등록되었습니다";

	public static final int RESULT_DEVICE_ID_NOT_MATCH = -123;
	public static final String RESULT_DEVICE_ID_NOT_MATCH_MSG = "단말 등록ID가 잘못되었습니다.";

	// User//
	public static final int RESULT_USER_NOT_YET_REGISTERED = -201;
	public static final String RESULT_USER_NOT_YET_REGISTERED_MSG = "사용자가 아직 등록되지 않았습니다.";

	public static final int RESULT_USER_ALREADY_REGISTERED = -202;
	public static final String RESULT_USER_ALREADY_REGISTERED_MSG = "이미 사용자가 존재합니다";

	public static final int RESULT_USER_ID_NOT_MATCH = -203;
	public static final String RESULT_USER_ID_NOT_MATCH_MSG = "사용자 ID와 비밀번호가 일치하지 않습니다";

	// Service//

	public static final int RESULT_SERVICE_NOT_YET_REGISTERED = -221;
	public static final String RESULT_SERVICE_NOT_YET_REGISTERED_MSG = "서비스가 아직 등록되지 않았습니다.";

	public static final int RESULT_SERVICE_ALREADY_REGISTERED = -222;
	public static final String RESULT_SERVICE_ALREADY_REGISTERED_MSG = "이미 서비스가 등록되었습니다";

	public static final int RESULT_SERVICE_ID_NOT_MATCH = -223;
	public static final String RESULT_SERVICE_ID_NOT_MATCH_MSG = "서비스ID가 잘못되었습니다.";



	/**
	 * Download failures use -1201 and -1202, placed after the upload block even though they are
	 * declared first.
	 */
	public static final int RESULT_DOWNLOAD_FAIL = -1201;
	public static final String RESULT_DOWNLOAD_FAIL_MSG = "파일 다운로드 실패";

	public static final int RESULT_DOWNLOAD_CHUNK_FAIL = -1202;
	public static final String RESULT_DOWNLOAD_CHUNK_FAIL_MSG = "파일 청크 다운로드 실패";

	/**
	 * Upload failures use -1101 to -1103, and the file-size limit -1102 sits between the
	 * whole-file and chunk failures.
	 */
	public static final int RESULT_UPLOAD_FAIL = -1101;
	public static final String RESULT_UPLOAD_FAIL_MSG = "파일 업로드 실패";

	public static final int RESULT_FILE_CAPACITY_EXCESS = -1102;
	public static final String RESULT_FILE_CAPACITY_EXCESS_MSG = "파일 제한 사이즈 초과";

	public static final int RESULT_UPLOAD_CHUNK_FAIL = -1103;
	public static final String RESULT_UPLOAD_CHUNK_FAIL_MSG = "파일 청크 업로드 실패";

	/**
	 * Directory and file codes run from -1001 to -1005.
	 */
	public static final int RESULT_DIRECTORY_NOT_EXIST = -1001;
	public static final String RESULT_DIRECTORY_NOT_EXIST_MSG = "디렉토리가 존재하지 않습니다";

	public static final int RESULT_DIRECTORY_ALREADY_EXIST = -1002;
	public static final String RESULT_DIRECTORY_ALREADY_EXIST_MSG = "이미 동일한 디렉토리가 존재합니다";

	public static final int RESULT_FILE_NOT_EXIST = -1003;
	public static final String RESULT_FILE_NOT_EXIST_MSG = "존재하지 않은 파일입니다";

	public static final int RESULT_FILE_ALEADY_EXIST = -1004;
	public static final String RESULT_FILE_ALEADY_EXIST_MSG = "이미 동일한 파일명이 존재합니다";

	public static final int RESULT_STORAGE_CAPACITY_SHORTAGE = -1005;
	public static final String RESULT_STORAGE_CAPACITY_SHORTAGE_MSG = "스토리지 용량이 부족합니다. 용량을 확충하세요.";


	/**
	 * Maps a result code to its message through a switch over the constants above, for example
	 * -1102 gives the file size limit message. Because these are case labels, each code must stay
	 * a compile-time constant and must not share a value with another code, or the class will not
	 * compile.
	 */
	public static String getResultMessage(int errorCode) {
		// Starting from the unknown-error text gives unmatched codes a message without a default
		// branch, so the method never returns null.
		String errorString = RESULT_UNKNOWN_ERROR_MSG;
		switch (errorCode) {
		// System //
		case RESULT_OK:
			errorString = RESULT_OK_MSG;
			break;

		// This assigns the same text as the initial value, so the result for -1 is unchanged
		// whether or not this case is reached.
		case RESULT_UNKNOWN_ERROR:
			errorString = RESULT_UNKNOWN_ERROR_MSG;
			break;

		// Client

		case RESULT_MONITOR_ID_NOT_MATCH:
			errorString = RESULT_MONITOR_ID_NOT_MATCH_MSG;
			break;

		case RESULT_MONITOR_NOT_YET_REGISTERED:
			errorString = RESULT_MONITOR_NOT_YET_REGISTERED_MSG;
			break;

		case RESULT_MONITOR_ALREADY_REGISTERED:
			errorString = RESULT_MONITOR_ALREADY_REGISTERED_MSG;
			break;

		case RESULT_CHANNEL_ALREADY_CONNECTED:
			errorString = RESULT_CHANNEL_ALREADY_CONNECTED_MSG;
			break;

		case RESULT_CHANNEL_IS_NOT_AVAILABLE:
			errorString = RESULT_CHANNEL_IS_NOT_AVAILABLE_MSG;
			break;

		case RESULT_NETWORK_IS_NOT_AVAILABLE:
			errorString = RESULT_NETWORK_IS_NOT_AVAILABLE_MSG;
			break;

		case RESULT_INVALID_ARGUMENT:
			errorString = RESULT_INVALID_ARGUMENT_MSG;
			break;

		// / Server

		case RESULT_SERVER_ID_NOT_MATCH:
			errorString = RESULT_SERVER_ID_NOT_MATCH_MSG;
			break;

		case RESULT_SERVER_NOT_YET_REGISTERED:
			errorString = RESULT_SERVER_NOT_YET_REGISTERED_MSG;
			break;

		case RESULT_SERVER_ALREADY_REGISTERED:
			errorString = RESULT_SERVER_ALREADY_REGISTERED_MSG;
			break;

		case RESULT_OTHER_SERVER_ALREADY_REGISTERED:
			errorString = RESULT_OTHER_SERVER_ALREADY_REGISTERED_MSG;
			break;

		// /// Device
		case RESULT_DEVICE_ID_NOT_MATCH:
			errorString = RESULT_DEVICE_ID_NOT_MATCH_MSG;
			break;

		case RESULT_DEVICE_NOT_YET_REGISTERED:
			errorString = RESULT_DEVICE_NOT_YET_REGISTERED_MSG;
			break;

		case RESULT_DEVICE_ALREADY_REGISTERED:
			errorString = RESULT_DEVICE_ALREADY_REGISTERED_MSG;
			break;

		// User

		case RESULT_USER_NOT_YET_REGISTERED:
			errorString = RESULT_USER_NOT_YET_REGISTERED_MSG;
			break;

		case RESULT_USER_ID_NOT_MATCH:
			errorString = RESULT_USER_ID_NOT_MATCH_MSG;
			break;

		case RESULT_USER_ALREADY_REGISTERED:
			errorString = RESULT_USER_ALREADY_REGISTERED_MSG;
			break;

		case RESULT_SERVICE_ID_NOT_MATCH:
			errorString = RESULT_SERVICE_ID_NOT_MATCH_MSG;
			break;

		case RESULT_SERVICE_NOT_YET_REGISTERED:
			errorString = RESULT_SERVICE_NOT_YET_REGISTERED_MSG;
			break;

		case RESULT_SERVICE_ALREADY_REGISTERED:
			errorString = RESULT_SERVICE_ALREADY_REGISTERED_MSG;
			break;




		case RESULT_DIRECTORY_NOT_EXIST:
			errorString = RESULT_DIRECTORY_NOT_EXIST_MSG;
			break;

		case RESULT_DIRECTORY_ALREADY_EXIST:
			errorString = RESULT_DIRECTORY_ALREADY_EXIST_MSG;
			break;

		case RESULT_UPLOAD_FAIL:
			errorString = RESULT_UPLOAD_FAIL_MSG;
			break;

		case RESULT_UPLOAD_CHUNK_FAIL:
			errorString = RESULT_UPLOAD_CHUNK_FAIL_MSG;
			break;

		case RESULT_DOWNLOAD_FAIL:
			errorString = RESULT_DOWNLOAD_FAIL_MSG;
			break;

		case RESULT_DOWNLOAD_CHUNK_FAIL:
			errorString = RESULT_DOWNLOAD_CHUNK_FAIL_MSG;
			break;

		case RESULT_FILE_CAPACITY_EXCESS:
			errorString = RESULT_FILE_CAPACITY_EXCESS_MSG;
			break;

		case RESULT_FILE_ALEADY_EXIST:
			errorString = RESULT_FILE_ALEADY_EXIST_MSG;
			break;

		case RESULT_FILE_NOT_EXIST:
			errorString = RESULT_FILE_NOT_EXIST_MSG;
			break;

		case RESULT_STORAGE_CAPACITY_SHORTAGE:
			errorString = RESULT_STORAGE_CAPACITY_SHORTAGE_MSG;
			break;

		}
		// Each case ends with break, so exactly one assignment overrides the default before this
		// return.
		return errorString;
	}

}

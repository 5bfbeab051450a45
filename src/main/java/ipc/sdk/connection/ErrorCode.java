/*
 * Integer error codes kept as constants: -1 for an unknown error, then 1 to 11. The class has no
 * methods, so callers compare returned ints against these values.
 */
package ipc.sdk.connection;

public class ErrorCode {
    // UNKNOWN_ERROR是-1。
    public static final int UNKNOWN_ERROR = -1;
    // 传入函数的参数错误。
    public static final int INVALID_ARGUMENTS = 1;
    /**
     * Values run without gaps from 1 to 11, so zero is not defined as an error code here.
     */
    public static final int NETWORK_BUSY = 2;
    public static final int NETWORK_ERROR = 3;
    public static final int SERVER_ERROR = 4;
    // 登录摄像机时名字或密码错误。
    public static final int INVALID_NAME_OR_PASSWORD = 5;
    public static final int INVALID_DEVICE_NUMBER_OR_VERIFY_CODE = 6;
    // 摄像机不在线。
    public static final int DEVICE_OFFLINE = 7;
    public static final int WRONG_OEMID = 8;
    public static final int WRONG_RTP_KEY = 9;
    // 未登录。
    public static final int USER_NOT_LOGGED_IN = 10;
    // 未连接摄像机。
    public static final int DEVICE_NOT_CONNECTED = 11;
}

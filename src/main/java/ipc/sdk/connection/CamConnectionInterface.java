/*
 * Callback contract for CamConnection: each operation ends in exactly one Success or Fail call,
 * made on the thread that called the operation. Fail codes come from CamConnection, where 1 means
 * empty input, 10 means not logged in, 2 and 3 mean transport errors, and -1 means the server
 * rejected the request.
 */
package ipc.sdk.connection;

public interface CamConnectionInterface {
	public abstract void onLoginSuccess();
	public abstract void onLoginFail(int errorCode);

	public abstract void onLogoutSuccess();
	public abstract void onLogoutFail(int errorCode);

	public abstract void onAddDeviceSuccess();
	public abstract void onAddDeviceFail(int errorCode);

	public abstract void onRemoveDeviceSuccess();
	public abstract void onRemoveDeviceFail(int errorCode);
	
	public abstract void onRefreshDeviceListSuccess();
	public abstract void onRefreshDeviceListFail(int errorCode);
	
	public abstract void onClaimPasswordSuccess();
	public abstract void onClaimPasswordFail(int errorCode);
	
	public abstract void onRegisterDeviceSuccess();
	public abstract void onRegisterDeviceFail(int errorCode);
	
	public abstract void onModifyLoginInfoSuccess();
	public abstract void onModifyLoginInfoFail(int errorCode);
	/**
	 * userName may be null when the reset reply carries no UserName element.
	 */
	public abstract void onResetLoginInfoSuccess(String userName);
	public abstract void onResetLoginInfoFail(int errorCode);

	/**
	 * Receives whatever XmlParser extracted from the terminal-info reply, with no server error
	 * code check behind it.
	 */
	public abstract void onQueryDeviceInfoSuccess(DeviceInfo deviceInfo);
	public abstract void onQueryDeviceInfoFail(int errorCode);
	
	public abstract void onConfigureDeviceInfoSuccess();
	public abstract void onConfigureDeviceInfoFail(int errorCode);
}

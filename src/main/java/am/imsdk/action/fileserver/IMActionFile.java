/*
 * Base for file-server actions. It holds the byte counters that subclasses compare against their
 * getTotalLengthExpected for progress, and builds the server base URL from the file_server
 * setting, falling back to the built-in host on port 8889.
 */
package am.imsdk.action.fileserver;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.action.IMAction;

// 文件动作定义,不可直接实例化,反应了基本字段含义与接口
public abstract class IMActionFile extends IMAction
{
	public static final String IM_FILE_URL_DOMAIN_NAME = "203.0.113.10";
	public static final String IM_FILE_URL_REAL_IP = "203.0.113.10";

	// 已完成的数据量(以字节为单位),用于计算进度
	protected long mLengthFinished;
	// 进度偏移量
	protected long mLengthOffset;
	
	// 由子类实现,返回预计的总数据量
	public abstract long getTotalLengthExpected();
	
	// 文件服务器地址"http://host:port",取自设置file_server,缺省为上面的域名加8889端口
	public static String getFileServerURL()
	{
		return "http://" + DTAppEnv.getSetting("file_server", IM_FILE_URL_DOMAIN_NAME + ":8889");
	}
}

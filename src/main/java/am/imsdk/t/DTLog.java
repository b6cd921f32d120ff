/*
 * Sends each message to the Android console, prefixed with the calling class, method and line
 * found from the stack, and appends it to a per-day file on external storage. w, wi and e always
 * log and write to the error file. d, i and v do nothing unless DTAppEnv.getLogDebug() is true,
 * and they write to the info file. ii writes to the console only and is never gated. Every public
 * method holds mSyncObject around both outputs, so entries from different threads do not
 * interleave inside a file.
 */
package am.imsdk.t;

import am.dtlib.model.a.base.DTAppEnv;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 写日志 */
public final class DTLog
{
    /**
     * Tag used only when creating a log file fails. Console messages use TAG_IMSDK unless the
     * caller gives a tag.
     */
    private static final String TAG = "DTLOG";
    private static final String TAG_IMSDK = "imsdk"; 
    
    // 日志路径：SDcard/IMSDK.im/包名/LOG/日期(年_月_日)/xxx.txt
    private static final String LOG_PATH_DIRNAME = "IMSDK.im";
    /**
     * Target of d, i and v. LOG_ERROR_NAME below receives w, wi and e.
     */
    private static final String LOG_INFO_NAME = "log_info.txt";
    private static final String LOG_ERROR_NAME = "log_error.txt";
    
    /** 日志同步锁对象 */
    private static Object mSyncObject = new Object();

    /**
     * 在控制台输出日志
     * @param logtype 日志类型
     * @param logtag 日志Tag
     * @param message 日志内容 
     */
    private static void logConsole(String logtype, String logtag, String message)
    {
        /**
         * <ul>
         *  <li>0--"dalvik.system.VMStack".getThreadStackTrace  
         *  <li>1--"java.lang.Thread".getStackTrace  
         *  <li>2--"xxx.DTLog".logConsole
         *  <li>3--"xxx.DTLog".i
         *  <li>4--调用i方法的地方 , 就是我们要找的栈深
         * </ul>
         */
        StackTraceElement[] what = Thread.currentThread().getStackTrace();
        if(what.length < 4)
        {
            Log.e("DTLOG", "Stack to shallow");
            return;
        }
        
        // Frame 4 is the code that called the public logging method. It names the right caller
        // only while logConsole is reached directly from one of DTLog's public methods; an extra
        // wrapper shifts the frame.
        String getClassName = what[4].getClassName();
        // Simple class name, e.g. "IMUsersMgr" from "am.imsdk.model.userinfo.IMUsersMgr", used to
        // rebuild the "Cls.java:line" part.
        String classname = getClassName.substring(getClassName.lastIndexOf(".") + 1);
        String methodname = what[4].getMethodName();
        int getLineNumber = what[4].getLineNumber();
        
        // A null tag falls back to "imsdk", and a null or unknown type logs at debug level. A
        // sample line reads "at
        // am.imsdk.model.userinfo.IMUsersMgr.getUserInfo(IMUsersMgr.java:42)uid == 0", with no
        // space before the message.
        if (logtag == null)
        {
            if (logtype == null)
            {
                Log.d(TAG_IMSDK, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
            else if ("v".equals(logtype))
            {
                Log.v(TAG_IMSDK, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
            else if ("d".equals(logtype))
            {
                Log.d(TAG_IMSDK, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
            else if ("i".equals(logtype))
            {
                Log.i(TAG_IMSDK, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
            else if ("w".equals(logtype))
            {
                Log.w(TAG_IMSDK, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
            else if ("e".equals(logtype))
            {
                Log.e(TAG_IMSDK, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
            else
            {
                Log.d(TAG_IMSDK, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
        }
        else
        {
            if (logtype == null)
            {
                Log.d(logtag, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
            else if ("v".equals(logtype))
            {
                Log.v(logtag, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
            else if ("d".equals(logtype))
            {
                Log.d(logtag, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
            else if ("i".equals(logtype))
            {
                Log.i(logtag, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
            else if ("w".equals(logtype))
            {
                Log.w(logtag, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
            else if ("e".equals(logtype))
            {
                Log.e(logtag, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
            else
            {
                Log.d(logtag, "at " + getClassName + "." + methodname + "(" + classname + ".java:" + getLineNumber + ")" + message);
            }
        }
    }

    /**
     * 将日志写入SD卡</br>
     * 目录:SDcard/IMSDK.im/包名/LOG/日期(年_月_日)/xxx.txt
     * @param logname 日志文件名
     * @param message 日志内容
     */
    private static void logSDcard(String logname, String message)
    {
        /**
         * <ul>
         * <li>0--"dalvik.system.VMStack".getThreadStackTrace
         * <li>1--"java.lang.Thread".getStackTrace
         * <li>2--"xxx.DTLog".logSDcard
         * <li>3--"xxx.DTLog".i
         * <li>4--调用i方法的地方 , 就是我们要找的栈深
         * </ul>
         */
        StackTraceElement[] what = Thread.currentThread().getStackTrace();
        if (what.length < 4)
        {
            Log.e("DTLOG", "Stack to shallow");
            return;
        }

        // The same frame-4 rule as in logConsole: the caller must be one of the public methods
        // directly.
        String getClassName = what[4].getClassName();
        String classname = getClassName.substring(getClassName.lastIndexOf(".") + 1);
        String methodname = what[4].getMethodName();
        String line = what[4].getLineNumber() + "";
        // Both formats use the default locale and the device's local time. The day string names a
        // new folder for each calendar day, so files roll over daily.
        String timePattern = "yyyy年MM月dd日 HH时mm分ss秒";
        String  dayPattern = "yyyy_MM_dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timePattern, Locale.getDefault()); 
        SimpleDateFormat simpleDay = new SimpleDateFormat(dayPattern, Locale.getDefault());
        Date date = new Date();  
        String timeString=simpleDateFormat.format(date);
        String dayString=simpleDay.format(date);//当前日期 
        
        // Each entry has a header line naming the caller's class, method and line, then the
        // timestamp, then the message and a newline.
        StringBuffer sbuf = new StringBuffer("**************" + getClassName + "." + methodname + "(第" + line + "行)****************\n");  
        sbuf.append(timeString).append(" LogContent：\n");
        sbuf.append(message).append("\n");
 
        /* 判断是否存在sd卡并且有读写权限 */ 
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
        { 
        	// If storage is not mounted, or not both readable and writable, the file entry is
        	// dropped with no error; the console copy was already written.
        	if(Environment.getExternalStorageDirectory().canWrite() && Environment.getExternalStorageDirectory().canRead()) 
        	{ 
	            // 获取sd卡的目录
	            File path = Environment.getExternalStorageDirectory(); 
	            // 新建路径
	            File savePath = new File(path + File.separator + LOG_PATH_DIRNAME+File.separator +DTAppEnv.getPackageName()+ File.separator + "LOG"+File.separator+dayString+File.separator);
	            // mkdirs creates every missing folder down to the day folder in one call.
	            if(!savePath.exists())
	            { 
	            	savePath.mkdirs(); 
	            }
            
	            // 获取目录文件
	            File saveFile = new File(path + File.separator + LOG_PATH_DIRNAME+File.separator + DTAppEnv.getPackageName() + File.separator + "LOG"+File.separator+dayString+File.separator, logname); 
	            if (!saveFile.exists()) 
	            { 
	            	// On failure the error goes to the console only: writing it to the error file
	            	// would fail the same way and come back here without end.
	            	try
	            	{
	            		saveFile.createNewFile(); 
	            	}
	            	catch (IOException e)
					{
						e.printStackTrace();
						Log.e(TAG, e.getMessage()+"\nfile="+saveFile.toString());
					} 
	            }
	            
	            // getBytes uses the platform default charset, which also decides how the Chinese
	            // header and time text are encoded.
	            byte[] cont = sbuf.toString().getBytes();
	            FileOutputStream outStream = null;
	            try 
	            { 
	            	// Append mode adds to the day's file instead of truncating it. A stream is
	            	// opened and closed for every entry.
	            	outStream = new FileOutputStream(saveFile, true); 
	            	outStream.write(cont); 
	            } 
	            catch (Exception e)
	            { 
	            	e.printStackTrace(); 
	            }
	            finally 
	            { 
	            	// Closing in finally releases the file handle even when the write fails.
	            	if (outStream != null) 
	            	{
	            		try 
	            		{ 
	            			outStream.close(); 
	            			outStream = null; 
	            		}
	            		catch (IOException e)
	            		{ 
	            			e.printStackTrace(); 
	            		}
	            	} 
	            }
	        } 
        }
    }

    /**
     * 写入错误警告日志。
     * @param message 日志内容
     */
    public static void w(String message)
    {
        // Warnings share the error file with errors; only the console level differs.
        synchronized (DTLog.mSyncObject)
        {
            logConsole("w", null, message);
            logSDcard(LOG_ERROR_NAME, message);
        }
    }
    
    /**
     * @param message message
     * 日志类型：w - 警告 ; i - 信息
     */
    public static void wi(String message) 
    { 
    	// Logs to the console at info level but files the entry under the error log, with no debug
    	// gate.
    	synchronized (DTLog.mSyncObject) 
    	{ 
    		logConsole("i", null, message); 
    		logSDcard(LOG_ERROR_NAME, message); 
    	} 
    }

    /**
     * 写入错误警告日志。
     * @param mytag tag 
     * @param message 日志内容
     */
    public static void w(String mytag, String message)
    {
        // The tag changes only the console output; the file entry does not record it.
        synchronized (DTLog.mSyncObject)
        {
            logConsole("w", mytag, message);
            logSDcard(LOG_ERROR_NAME, message);
        }
    }
    
    /**
     * 写入错误日志。
     * 日志类型：e - 错误
     * @param message 日志内容
     */
    public static void e(String message)
    {
        // Errors are written even when debug logging is off.
        synchronized (DTLog.mSyncObject)
        {
            logConsole("e", null, message);
            logSDcard(LOG_ERROR_NAME, message);
        }
    }

    /**
     * @param mytag tag
     * @param message message 
     */
    public static void e(String mytag, String message) 
    { 
    	synchronized (DTLog.mSyncObject) 
    	{ 
    		logConsole("e", mytag, message); 
    		logSDcard(LOG_ERROR_NAME, message); 
    	} 
    }

    /**
     * 写入详细日志。
     * 日志类型：d - 详细调试信息
     * @param message 日志内容
     */
    public static void d(String message)
    {
        // The debug flag is checked before the lock is taken, so a disabled call costs neither the
        // stack walk nor the file write.
        if (DTAppEnv.getLogDebug())
        {
            synchronized (DTLog.mSyncObject)
            {
                logConsole("d", null, message);
                logSDcard(LOG_INFO_NAME, message);
            }
        }
    }
    
    /**
     * @param mytag tag
     * @param message message 
     */
    public static void d(String mytag, String message) 
    {
    	if (DTAppEnv.getLogDebug()) 
    	{
    		synchronized (DTLog.mSyncObject)
    		{ 
    			logConsole("d", mytag, message); 
    			logSDcard(LOG_INFO_NAME, message); 
    		}
    	} 
    }

    /**
     * 写入信息。
     * 日志类型：i - 信息
     * @param message 日志内容
     */
    public static void i(String message)
    {
        if (DTAppEnv.getLogDebug())
        {
            synchronized (DTLog.mSyncObject)
            {
                logConsole("i", null, message);
                logSDcard(LOG_INFO_NAME, message);
            }
        }
    }
    
    /**
     * 日志类型：ii - 信息(仅控制台输出)
     * @param message 日志内容
     */
    public static void ii(String message) 
    {
    	// Neither gated by getLogDebug nor written to any file, so it costs no storage access.
    	synchronized (DTLog.mSyncObject) 
    	{ 
    		logConsole("i", null, message); 
    	} 
    }

    /**
     * 写入信息。
     * 日志类型：i - 信息
     * @param mytag tag
     * @param message message
     */
    public static void i(String mytag, String message) 
    {
    	// The tag goes to the console only; the info file gets the bare message.
    	if (DTAppEnv.getLogDebug())
    	{
    		synchronized (DTLog.mSyncObject)
    		{ 
    			logConsole("i", mytag, message); 
    			logSDcard(LOG_INFO_NAME, message); 
    		} 
    	} 
    }

    /**
     * 写入最详细的信息。
     * 日志类型：v - 最详细的信息
     * @param message 日志内容
     */
    public static void v(String message)
    {
        // Verbose output follows the same gate and the same info file as d and i.
        if (DTAppEnv.getLogDebug())
        {
            synchronized (DTLog.mSyncObject)
            {
                logConsole("v", null, message);
                logSDcard(LOG_INFO_NAME, message);
            }
        }
    }
    
    /**
     * 写入最详细的信息。
     * 日志类型：v - 最详细的信息
     * @param mytag tag
     * @param message message
     */
    public static void v(String mytag, String message) 
    {
    	if (DTAppEnv.getLogDebug())
    	{
    		synchronized (DTLog.mSyncObject)
    		{ 
    			logConsole("v", mytag, message); 
    			logSDcard(LOG_INFO_NAME, message); 
    		} 
    	} 
    }
}

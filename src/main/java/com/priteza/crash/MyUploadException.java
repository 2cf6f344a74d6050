/*
 * Reports a non-fatal error, such as a failed image upload, to the same server endpoint as the
 * crash handler, without restarting or killing the app. The Activity constructor records the
 * model, app version, Android release and time in versionMap. setImgUploadErrorMsg then supplies
 * "msg", optionally built with getErrorMessage. uploadError posts the data on a separate thread
 * but blocks the caller until it finishes, and on failure writes the map to "uploadError-
 * <time>.log" in the app's files directory. Calling uploadError on the main thread therefore
 * stalls it for the length of the request.
 */
package com.priteza.crash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import com.priteza.constant.MyApplication;
import com.priteza.util.HttpPostRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUploadException
{

    /** 序列化标记 */
    private static final long serialVersionUID = 1L;
    //log标签
    private static final String TAG = "MyUploadException";
    //使用HashMap来保存设备信息，错误栈信息
    private HashMap<String, String> versionMap = new HashMap<String, String>();
    //使用SimpleDateFormat格式化时间
    @SuppressLint("SimpleDateFormat")
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    //当前活动
    private Activity context;

    /**
     * This constructor leaves context null and versionMap without device info, so the upload and
     * file steps need an instance created with an Activity.
     */
    public MyUploadException()
    {

    }

    /**
     * 当前活动，用于读写文件。
     * 
     * @param activity
     */
    public MyUploadException(Activity activity)
    {
        versionMap.clear();
        this.context = activity;
        // Device info and "time" are captured here, so the time reflects when this object was
        // created, not when uploadError runs.
        getMoblieInfo();
    }

    /**
     * 上传错误日志的方法
     */
    public void uploadError()
    {
        // Without a "msg" entry, nothing is sent or saved.
        if (versionMap.containsKey("msg"))
        {
            //上传日志失败，保存到本地。
            if (!uploadErrorLog(context))
            {
                Log.e(TAG, "日志上传失败，保存到本地");
                //保存日志，本地保存
                saveErrorMsgTofile(context, versionMap);
                //测试用
                Log.i(TAG, "最后读取出的文件内容：" + print("uploadError- " + versionMap.get("time") + ".log", context));
            }
        }
    }

    /**
     * 获取移动设备的相关信息
     */
    private void getMoblieInfo()
    {
        //获取设备型号
        String mobileCode = android.os.Build.MODEL;
        //获取应用版本
        String appVersion = this.getAppVersionInfo(context);
        //获取系统版本
        String systemVersion = android.os.Build.VERSION.RELEASE;
        //获取时间
        Time t = new Time("GMT+8");
        t.setToNow();
        String strData = formatter.format(new Date());
        //设备信息装入Map
        versionMap.put("model", mobileCode);
        versionMap.put("appVersion", appVersion);
        versionMap.put("systemVersion", systemVersion);
        versionMap.put("time", strData);
    }

    /**
     * 设置上传图片的错误信息，上传图片出现错误，则上传这个错误。
     * 
     * @param msg 错误信息字符串
     */
    public void setImgUploadErrorMsg(String msg)
    {
        Log.e(TAG, "捕获到的上传异常信息：{" + msg + "}");
        // A later call replaces the earlier message, so only the last one set is uploaded.
        versionMap.put("msg", msg);
    }

    /**
     * 捕获错误信息，格式化错误信息，返回堆栈字符串
     * 
     * @param ex 错误信息
     * @return 返回错误信息字符串
     */
    public String getErrorMessage(Throwable ex)
    {
        // The returned trace is not stored; the caller must pass it to setImgUploadErrorMsg for it
        // to be sent.
        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        try
        {
            ex.printStackTrace(printWriter);
            return writer.toString();
        }
        finally
        {
            printWriter.close();
        }
    }

    /** 读取错误日志文件内容 */
    private String print(String strName, Activity context)
    {
        StringBuffer buff = new StringBuffer();
        BufferedReader reader = null;
        try
        {
            reader =
                    new BufferedReader(new InputStreamReader(new FileInputStream(context.getFilesDir() + "/" + strName)));
            String str = "";
            Log.e(TAG, "要读取的文件路径：" + context.getFilesDir() + "/" + strName);
            while ((str = reader.readLine()) != null)
            {
                buff.append(str + "\n");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return buff.toString();
    }

    /**
     * 获取应用程序版本信息
     * 
     * @return 应用程序版本信息
     */
    private String getAppVersionInfo(Activity context)
    {
        String result = "";
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            result = info.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = "版本号未知";
        }
        return result;
    }

    /**
     * 上传错误日志到服务器,并返回是否成功
     * 
     * @param context 上下文
     * @return 错误日志上传是否成功
     */
    private boolean uploadErrorLog(Activity context)
    {
        // Unlike the crash handler, no Toast is shown; get() blocks this thread with no timeout.
        boolean state = false;
        AsynUploadError task = new AsynUploadError(context);
        Thread t = new Thread(task);
        t.start();
        try
        {
            state = task.get();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * 上传失败，则将错误日志保存到本地
     * 
     * @param versionMap 设备信息和错误信息
     */
    private void saveErrorMsgTofile(Activity context, HashMap<String, String> versionMap)
    {
        StringBuilder data = new StringBuilder();
        Set<HashMap.Entry<String, String>> entry = versionMap.entrySet();
        for (HashMap.Entry<String, String> e : entry)
        {
            data.append(e.getKey() + "=" + e.getValue() + ";\n");
        }
        String time = versionMap.get("time");
        // The "uploadError- " prefix keeps these files apart from the crash handler's "crash- "
        // files in the same directory.
        String fileName = "uploadError- " + time + ".log";
        Log.e(TAG, "要保存的数据：" + data.toString());
        try
        {
            // 文件输出流：保存到应用私有目录
            FileOutputStream fos = context.openFileOutput(fileName, context.MODE_PRIVATE);
            // 装饰者设计模式
            BufferedWriter bufferWriter = new BufferedWriter(new OutputStreamWriter(fos));
            bufferWriter.write(data.toString());
            Log.i(TAG, "保存文件成功");
            bufferWriter.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private class AsynUploadError extends FutureTask<Boolean>
    {

        public AsynUploadError(final Activity activity)
        {
            super(new Callable<Boolean>()
            {

                @Override
                public Boolean call() throws Exception
                {
                    // 进行网络操作 call()方法被自动在一个运行状态的线程上
                    Map<String, Object> map = new HashMap<String, Object>();
                    // The Application is cast to MyApplication; if that cast fails, the exception
                    // reaches get() as an ExecutionException and the upload counts as failed.
                    map.putAll(((MyApplication) activity.getApplication()).map);// 通用参数
                    map.put("api_method", "app_log");// 接口
                    map.put("msg", versionMap.get("msg"));// 错误信息
                    map.put("phone_model", versionMap.get("model"));// 手机型号
                    map.put("client_version", versionMap.get("appVersion"));// app版本
                    map.put("system_version", versionMap.get("systemVersion"));// 系统版本
                    map.put("type", 2);
                    String strDataInfo;
                    try
                    {
                        strDataInfo = HttpPostRequest.sendHttpPost("https://api.crashlog.example/xcgg/user_api.php", map);
                        JSONObject jsonData = new JSONObject(strDataInfo);
                        int errcode = jsonData.getInt("errcode");
                        // As in the crash handler, only errcode 0 returns true, and every other
                        // outcome returns false.
                        if (0 == errcode)
                        {
                            Log.e(TAG, "错误日志上传成功");
                            return true;
                        }
                        else if (10002 == errcode)
                        {
                            Log.e(TAG, "错误日志上传失败");
                            return false;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        return false;
                    }
                    return false;
                }
            });
        }

    }
}

/*
 * Catches any uncaught exception in the app, tries to report it to a server, keeps a local copy if
 * that fails, and then restarts the app. Once init registers the singleton as the default handler,
 * uncaughtException fills the shared versionMap with the device model, app version, Android
 * release, a timestamp and the stack trace. It then runs an AsynUploadError task on its own thread
 * while a second thread shows a Toast, and the crashing thread blocks until the task returns. If
 * the upload does not report success, the map is written to a private file and read back for
 * logging. Finally an alarm is set to reopen MainActivity and the process is killed; init must
 * have run first, because context and myApplication are read here.
 */
package com.priteza.crash;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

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

/**
 * 异常信息提交到自己服务器，失败，则存储到本地
 * 当 UncaughtException 发生时会转入该重写的方法来处理
 */
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler
{

    // Log标签
    private static final String TAG = "errorLogUpload";
    // CrashHandler实例
    private static CrashExceptionHandler INSTANCE;
    // 程序的Context对象
    private Context context;
    // 使用HashMap来保存设备的信息和错误堆栈信息
    private HashMap<String, String> versionMap = new HashMap<String, String>();
    // 用于格式化日期,作为日志文件名的一部分
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    //上传是否成功
    private boolean state = false;
    //重启程序的PendingIntent
    private PendingIntent restartIntent;
    //全局对象
    private MyApplication myApplication;

    /** 保证只有一个CrashHandler实例 */
    private CrashExceptionHandler()
    {

    }

    /** 获取CrashHandler实例 ,单例模式 */
    public static synchronized CrashExceptionHandler getInstance()
    {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (INSTANCE == null)
        {
            INSTANCE = new CrashExceptionHandler();
        }
        return INSTANCE;
    }

    /**
     * 初始化
     * 
     * @param context
     */
    public void init(Context context,MyApplication myApplication)
    {
        this.context = context;
        // The previous default handler is not kept, so after any crash only this class decides
        // what happens next.
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The upload task reads myApplication for its common request parameters, so it must be set
        // before a crash can occur.
        this.myApplication=myApplication;
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // 获取设备型号
        String mobileCode = Build.MODEL;
        // 获取应用程序版本
        String appVersion = getAppVersionInfo();
        // 获取手机版本
        String systemVersion = Build.VERSION.RELEASE;
        //获取时间
        Time t = new Time("GMT+8");
        t.setToNow();
        // The time has one-second resolution and becomes part of the log file name, so two crashes
        // within the same second produce the same name.
        String strData = formatter.format(new Date());
        // 获取错误信息
        String msg = getErrorMessage(ex);
        Log.e(TAG, "捕获到的异常信息：" + msg);

        // versionMap is a field that the upload task's Callable reads, so it must be filled before
        // uploadErrorLog starts the task.
        versionMap.put("model", mobileCode);
        versionMap.put("appVersion", appVersion);
        versionMap.put("systemVersion", systemVersion);
        versionMap.put("time", strData);
        versionMap.put("msg", msg);
        // 上传日志失败，保存到本地
        if (!uploadErrorLog())
        {
            // The result is false when the server's errcode is not 0, when JSON parsing fails,
            // when the call throws, or when the wait is interrupted.
            Log.e(TAG, "上传日志失败，将错误日志储存到本地");
            // 保存日志
            saveErrorMsgTofile(versionMap);
            // 测试用语句，不影响功能，但可以在LogCat中看到日志已写入
            Log.i(TAG, "最后读取出的文件内容：" + print("crash- " + versionMap.get("time") + ".log"));
        }

        //重启程序
        Intent intent = new Intent();
        // The target is the package name plus ".MainActivity", so this only works if that activity
        // sits directly in the application package.
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".MainActivity");//调用主界面
        restartIntent=PendingIntent.getActivity(context, -1, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        //重启程序设置
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm uses wall-clock RTC time one second ahead and does not wake the device, and it
        // remains scheduled after the process is killed below.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
        // 杀死该应用进程
        android.os.Process.killProcess(android.os.Process.myPid());
        //退出
        System.exit(10);
    }

    /**
     * 获取应用程序版本信息
     * 
     * @return 应用程序版本信息
     */
    private String getAppVersionInfo()
    {
        String result = "";
        try
        {
            //获取包管理器
            PackageManager pm = context.getPackageManager();
            //获取包信息
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // On any exception, such as the package not being found, the fixed text "版本号未知" is
            // returned instead of a version name.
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
     * 格式化错误信息，返回堆栈字符串
     * 
     * @param ex
     * @return
     */
    private String getErrorMessage(Throwable ex)
    {
        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        try
        {
            // printStackTrace writes the full trace, including any causes, into the StringWriter;
            // the finally block still closes the PrintWriter after the return value is built.
            ex.printStackTrace(printWriter);
            return writer.toString();
        }
        finally
        {
            printWriter.close();
        }
    }

    /** 上传错误日志到服务器,并返回是否成功 */
    private boolean uploadErrorLog()
    {
        // The FutureTask runs on a plain thread, and task.get() below waits for its Callable to
        // finish.
        AsynUploadError task = new AsynUploadError();
        Thread t = new Thread(task);
        t.start();
        boolean state = false;
        // The crashing thread cannot show UI, so a new thread prepares its own Looper for the
        // Toast; Looper.loop() never returns, so this thread lives until the process is killed.
        Thread toastThread = new Thread(new Runnable()
        {
            public void run()
            {
                //Toast 显示需要出现在一个线程的消息队列中
                Looper.prepare();
                Log.e(TAG, "出现提醒用户的弹窗");
                Toast.makeText(context, "程序发生未知异常，即将重启，我们会尽快完善", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        });
        //提示用户程序即将崩溃
        toastThread.start();
        try
        {
            // get() has no timeout, so the restart is delayed for as long as the network request
            // takes.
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
    private void saveErrorMsgTofile(HashMap<String, String> versionMap)
    {
        StringBuilder data = new StringBuilder();
        Set<HashMap.Entry<String, String>> entry = versionMap.entrySet();
        for (HashMap.Entry<String, String> e : entry)
        {
            // Each entry becomes "key=value;" on its own line, in HashMap iteration order, which
            // is unspecified.
            data.append(e.getKey() + "=" + e.getValue() + ";\n");
        }
        String time = versionMap.get("time");
        // Because "time" has one-second resolution, a second crash in the same second opens the
        // same file name, and MODE_PRIVATE replaces the earlier content.
        String fileName = "crash- " + time + ".log";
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

    /** 读取错误日志文件内容 */
    private String print(String strName)
    {
        // The file is read from getFilesDir(), the same directory openFileOutput writes to; if the
        // file is missing, the exception is printed and an empty string is returned.
        StringBuffer buff = new StringBuffer();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(context.getFilesDir() + "/" + strName)));
            String str = "";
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
     * The Callable reads the outer instance's versionMap and myApplication when it runs, not when
     * it is constructed.
     */
    private class AsynUploadError extends FutureTask<Boolean>
    {

        public AsynUploadError()
        {
            super(new Callable<Boolean>()
            {

                @Override
                public Boolean call() throws Exception
                {
                    //进行网络操作 call()方法被自动在一个运行状态的线程上
                    Map<String, Object> map = new HashMap<String, Object>();
                    // The common parameters go in first, so the specific keys below overwrite any
                    // entries with the same names.
                    map.putAll(myApplication.map);//通用参数
                    map.put("api_method", "app_log");//接口
                    map.put("msg", versionMap.get("msg"));//错误信息
                    map.put("phone_model", versionMap.get("model"));//手机型号
                    map.put("client_version", versionMap.get("appVersion"));//app版本
                    map.put("system_version", versionMap.get("systemVersion"));//系统版本
                    map.put("type", 2);
                    String strDataInfo;
                    try
                    {
                        // Exceptions other than JSONException leave call() and reach task.get() as
                        // an ExecutionException, which uploadErrorLog turns into false.
                        strDataInfo = HttpPostRequest.sendHttpPost("https://api.crashlog.example/xcgg/user_api.php", map);
                        JSONObject jsonData = new JSONObject(strDataInfo);
                        int errcode = jsonData.getInt("errcode");
                        // Only errcode 0 counts as success; 10002 and any other code end up
                        // returning false.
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

/*
 * Handles uncaught exceptions. It stops audio, writes the stack traces of the exception and of
 * each nested cause into one string, and passes that text to a CrashDialogThread that it starts.
 * handleException returns true for every input, so uncaughtException always takes its second
 * branch: it sleeps 25 seconds, kills the process, and exits with status 10.
 */
package com.symevan;

import android.content.Context;

import com.symevan.utils.AudioUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	// 系统默认的UncaughtException处理类  
	private Thread.UncaughtExceptionHandler _defaultHandler;
	
	//Context	
	Context _context = null;
	/**
	 * 构造函数
	 * @param context 上下文
	 */
	public CrashHandler(Context context) {
		_context = context;
		
		// 获取系统默认的UncaughtException处理器  
		_defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	/**
	 * 监听主异常点
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		//停止音频
		AudioUtils.stopAudio(_context);
		
		//未处理时交给系统默认处理器
		if (!handleException(ex) && _defaultHandler != null) {
			//捕获错误信息给系统回调
			_defaultHandler.uncaughtException(thread, ex);
		}
		else {
			//等待25秒
			try {
                // The process stays alive for 25 seconds while the started thread runs; an
                // interrupt ends the wait early and the kill follows at once.
                Thread.sleep(25 * 1000);
            } catch (InterruptedException e1) {
            }
			//退出程序
			android.os.Process.killProcess(android.os.Process.myPid());
			//退出虚拟机
			System.exit(10);
		}
	}

	/**
	 * 自定义错误处理,收集错误信息.
	 * @param ex
	 * @return 始终返回true
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return true;
		}
		
		//获取异常堆栈
		StringWriter error = new StringWriter();
        PrintWriter printWriter = new PrintWriter(error);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        // Walks the cause chain, so for A caused by B caused by C, the traces of B and C are
        // printed after A's.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String result = error.toString();
        printWriter.close();
        
        //在子线程中处理错误信息
        CrashDialogThread crashDialogT = new CrashDialogThread(this, result);
        crashDialogT.start();
        return true;
	}
	
	
}

package jp.jalrito.memorychecker;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

public class MemoryChecker {
	/**
	 * 使用しているメモリ量を取得します。
	 */
	private	static	long	GetUsedMemorySize() {
		Context context = UnityPlayer.currentActivity.getApplication().getApplicationContext();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		long usedMemSize = 0;

		int pids[] = new int[1];
		pids[0] = Process.myPid();
		// Only this process's pid is passed, so the loop adds a single entry.
		Debug.MemoryInfo[] info = activityManager.getProcessMemoryInfo(pids);
		// getTotalPss is in kilobytes. Multiplying by 1024L gives bytes in long, for example
		// 200000 kB becomes 204800000.
		for (Debug.MemoryInfo mi : info) {
			// MemoryInfoからメモリサイズを取得
			usedMemSize += mi.getTotalPss() * 1024L;
		}

		return	usedMemSize;
	}
}

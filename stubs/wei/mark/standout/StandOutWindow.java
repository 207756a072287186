// Stand-in for StandOut (wei.mark.standout.StandOutWindow, the floating-window library), which is not served
// here. Only what LogPassPanelBox and its callers use: a Service that adds the subclass's view to the
// WindowManager on show, hands data to onReceiveData on sendData and removes every window on closeAll.
package wei.mark.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public abstract class StandOutWindow extends Service {

	public static final int DEFAULT_ID = 0;

	public static final String ACTION_SHOW = "SHOW";
	public static final String ACTION_CLOSE_ALL = "CLOSE_ALL";
	public static final String ACTION_SEND_DATA = "SEND_DATA";

	private final Map<Integer, FrameLayout> windows = new HashMap<Integer, FrameLayout>();

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra("id", id));
	}

	public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
		context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
	}

	public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId, int requestCode,
			Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
		context.startService(new Intent(context, toCls).setAction(ACTION_SEND_DATA).putExtra("id", toId)
				.putExtra("requestCode", requestCode).putExtra("wei.mark.standout.data", data)
				.putExtra("fromCls", fromCls).putExtra("fromId", fromId));
	}

	/** Builds the window's content into frame. */
	public abstract void createAndAttachView(int id, FrameLayout frame);

	public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		int id = intent == null ? DEFAULT_ID : intent.getIntExtra("id", DEFAULT_ID);
		if (ACTION_SHOW.equals(action) && !windows.containsKey(id)) {
			FrameLayout frame = new FrameLayout(this);
			createAndAttachView(id, frame);
			int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_PHONE;
			// Size, window type and flags are fixed here, whereas StandOut takes the layout from
			// the subclass's getParams.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			((WindowManager) getSystemService(WINDOW_SERVICE)).addView(frame, params);
			windows.put(id, frame);
		} else if (ACTION_SEND_DATA.equals(action)) {
			onReceiveData(id, intent.getIntExtra("requestCode", 0), intent.getBundleExtra("wei.mark.standout.data"),
					(Class<? extends StandOutWindow>) intent.getSerializableExtra("fromCls"), intent.getIntExtra("fromId", DEFAULT_ID));
		} else if (ACTION_CLOSE_ALL.equals(action)) {
			for (FrameLayout frame : windows.values()) {
				((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(frame);
			}
			windows.clear();
			stopSelf();
		}
		return START_NOT_STICKY;
	}
}

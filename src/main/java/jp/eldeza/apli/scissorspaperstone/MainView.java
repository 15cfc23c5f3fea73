/*
 * Shows the game as a SurfaceView that registers itself for surface callbacks. It forwards every
 * touch to the current MainThread and lets its owner start and stop that thread.
 */
package jp.eldeza.apli.scissorspaperstone;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {

    private MainThread thread;
    private SurfaceHolder holder;
    private Context context;

    public MainView(Context context) {
        super(context);
        this.context = context; //コンテキストの記憶
        holder = getHolder(); //SurfaceHolderを取得
        holder.addCallback(this); //holderにコールバックをセット
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // Touches arrive on the UI thread. The thread's handler takes the holder lock, so they are
        // applied between frames.
        return thread.onTouchEvent(ev);
    }

    // スレッド開始
    public void startThread() {
        // A finished Thread cannot be started again, so a new one is built when none exists or the
        // last one has terminated. A thread that is still running is left as is.
        if(thread == null || thread.getState() == Thread.State.TERMINATED) {
            thread = new MainThread(holder, context, new Handler());
            thread.start();
        }
    }

    // スレッド停止
    public void stopThread() {
        try {
            // Clears the loop flag, then blocks the caller until run returns.
            thread.setThreadLoop(false);
            thread.join();
        } catch(InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    // 使わないが利用できるメソッド

    // サーフェスのサイズ変更（画面の向き、画面フォーカスの変更）
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    // サーフェス生成
    public void surfaceCreated(SurfaceHolder holder) {
    }

    // サーフェス破棄
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    // ウィンドウフォーカス変更
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    }

}

/*
 * Runs a rock-paper-scissors game on its own thread, drawing onto the SurfaceHolder's canvas on
 * each pass of a loop and taking touch events from the UI thread. The field scrn picks which
 * screen method handles both drawing and touches. Each screen method is passed either a canvas to
 * draw on or a MotionEvent to handle, with the other left null. It rebuilds its button rectangles
 * on every call, so drawing and hit tests agree. Round results update the counters and the coin
 * total, which are stored in shared preferences and reloaded by init when run starts.
 */
package jp.eldeza.apli.scissorspaperstone;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Random;

public class MainThread extends Thread {

    private SurfaceHolder holder;
    private Context context;

    /**
     * Read once from the default display in the constructor. The centre is integer half the size,
     * e.g. a 1080-wide screen gives CENTER_X 540. Button positions are offsets from the centre.
     */
    private int SCREEN_WIDTH = 0; //画面サイズ
    private int SCREEN_HEIGHT = 0;
    private int CENTER_X = 0; //画面中央
    private int CENTER_Y = 0;
    /**
     * Volatile so the draw loop sees a stop request made from another thread. It is cleared
     * through setThreadLoop.
     */
    private volatile boolean loopFlg = true;
    private SharedPreferences preferences= null;
    private SharedPreferences.Editor editor = null;
    //ゲームフラグ
    private static final int SCRN_GAME_001 = 1; //はじめ
    private static final int SCRN_GAME_002 = 2; //結果
    private static final int SCRN_GAME_003 = 3;
    private static final int SCRN_GAME_004 = 4;
    /**
     * Current screen. It starts on the hand-selection screen, and only scrnGame001 and scrnGame002
     * change it.
     */
    private int scrn = SCRN_GAME_001;
    /**
     * Hands are coded 0, 1, 2 in the order グー, チョキ, パー for both dice (CPU) and sel (player). win
     * is 0 for a draw, 1 for a CPU win and 2 for a player win. These three keep the last round for
     * the result screen.
     */
    private int dice = 0; //サイコロの１要素
    private int sel = 0; //選択したサイコロの要素
    private int win = 0; //勝敗フラグ
    private int coin = 0, kachi = 0, make = 0, aiko = 0; //コイン、勝ち数、負け数、あいこ数
    private Paint pBLACK = null;
    private Paint pWHITE = null;
    private Paint pYELLOW = null;
    private Paint pWHITE2 = null;
    private Paint pBLUE = null;
    private Paint pRED = null;

    /**
     * Indices into the int[4] button arrays: x and y of the top-left corner, then width and
     * height.
     */
    private static final int BTN_X = 0; //ボタン表示位置
    private static final int BTN_Y = 1;
    private static final int BTN_W = 2; //ボタンサイズ
    private static final int BTN_H = 3;

    // コンストラクタ：初期化処理
    public MainThread(SurfaceHolder holder, Context context, Handler handler) {
        this.holder = holder; //描画領域の処理、キャプチャ等のメソッドを保持
        this.context = context; //プリファレンス処理用にContext保持
        //スクリーンサイズの取得
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        SCREEN_WIDTH = disp.getWidth();
        SCREEN_HEIGHT = disp.getHeight();
        CENTER_X = SCREEN_WIDTH / 2;
        CENTER_Y = SCREEN_HEIGHT / 2;
        // Private store for the coin total and the win, loss and draw counts. The single editor is
        // reused for every save.
        preferences = context.getSharedPreferences("scissorspaperstone", Context.MODE_PRIVATE);
        editor = preferences.edit();
        //画面描画用にPaintクラスのセット
        pBLACK = new Paint();
        pBLACK.setColor(0xff000000);
        pWHITE = new Paint();
        pWHITE.setColor(0xffffffff);
        pWHITE.setTextSize(20.0f);
        pWHITE2 = new Paint();
        pWHITE2.setColor(0xffffffff);
        pWHITE2.setTextSize(20.0f);
        pYELLOW = new Paint();
        pYELLOW.setColor(0xffffff00);
        pYELLOW.setTextSize(20.0f);
        pBLUE = new Paint();
        pBLUE.setColor(0xff0000ff);
        pRED = new Paint();
        pRED.setColor(0xffff0000);
    }

    // スレッド処理 ＆ 画面表示処理
    public void run() {
        // Reloads saved totals each time a new thread starts, so a restarted thread resumes the
        // stored score.
        init();
        Canvas canvas;
        while(loopFlg) {
            canvas = null;
            try {
                //描画用のCanvasを取得
                canvas = holder.lockCanvas();
                if(canvas != null) {
                    // This uses the same lock as setThreadLoop and onTouchEvent, so stopping and
                    // touches wait for the current frame to finish drawing.
                    synchronized(holder) {
                        //メインのループ処理
                        mainProc(canvas);
                    }
                }
            } catch(Exception e) {
                // An error in one frame is logged and the loop keeps going. The finally block
                // still releases the canvas, so the surface is not left locked.
                e.printStackTrace();
            } finally {
                if(canvas != null) {
                    //lockCanvas()で取得したcanvasはunlockCanvasAndPost()で開放
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    // スレッド状態をセット
    public void setThreadLoop(boolean loopFlg) {
        synchronized (holder) {
            // The loop checks the flag only between frames, so run ends after at most one more
            // pass.
            this.loopFlg = loopFlg;
        }
    }

    // タッチイベントが呼ばれた時の処理
    public boolean onTouchEvent(MotionEvent ev) {
        // Runs on the caller's thread, not the draw thread. Passing a null canvas puts each screen
        // method into its touch-handling branch. The event is always reported as consumed.
        synchronized(holder) {
            switch(scrn) {
                case SCRN_GAME_001:
                    scrnGame001(null, ev);
                    break;
                case SCRN_GAME_002:
                    scrnGame002(null, ev);
                    break;
                case SCRN_GAME_003:
                    scrnGame003(null, ev);
                    break;
                case SCRN_GAME_004:
                    scrnGame004(null, ev);
                    break;
            }
        }
        return true;
    }

    // Canvasに対する描画処理
    private void mainProc(Canvas canvas) {
        // 背景のクリア
        canvas.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, pBLACK);

        //ゲームフラグの呼び分け
        switch(scrn) {
            // A null event selects each screen method's drawing branch.
            case SCRN_GAME_001:
                scrnGame001(canvas, null);
                break;
            case SCRN_GAME_002:
                scrnGame002(canvas, null);
                break;
            case SCRN_GAME_003:
                scrnGame003(canvas, null);
                break;
            case SCRN_GAME_004:
                scrnGame004(canvas, null);
                break;
        }
    }

    public void init() {
        // The defaults apply when nothing is stored yet, so a fresh install starts with 10 coins
        // and zero counts.
        coin = preferences.getInt("coin", 10);
        kachi = preferences.getInt("kachi", 0);
        make = preferences.getInt("make", 0);
        aiko = preferences.getInt("aiko", 0);

    }

    // じゃんけんゲーム001
    private void scrnGame001(Canvas canvas, MotionEvent ev) {
        // Three 80×50 buttons sit 10 px apart, from CENTER_X-130 to CENTER_X+130. With CENTER_X
        // 540 they span 410–490, 500–580 and 590–670, so a touch can hit at most one.
        int[] gBtn = new int[4];
        gBtn[BTN_X] = CENTER_X - 130;
        gBtn[BTN_Y] = CENTER_Y + 50;
        gBtn[BTN_W] = 80;
        gBtn[BTN_H] = 50;
        int[] tBtn = new int[4];
        tBtn[BTN_X] = CENTER_X - 40;
        tBtn[BTN_Y] = CENTER_Y + 50;
        tBtn[BTN_W] = 80;
        tBtn[BTN_H] = 50;
        int[] pBtn = new int[4];
        pBtn[BTN_X] = CENTER_X + 50;
        pBtn[BTN_Y] = CENTER_Y + 50;
        pBtn[BTN_W] = 80;
        pBtn[BTN_H] = 50;
        if(canvas != null) {
            canvas.drawText("コイン：" + coin, 20f, 20f, pWHITE);
            canvas.drawText("勝ち数：" + kachi + "　負け数：" + make + "　あいこ数：" + aiko, 20f, 40f, pWHITE);
            if(coin == 0) {
                // Centres text by treating each character as wide as the text size: 7 characters
                // at size 20 give a 70 px offset left of centre.
                canvas.drawText("ゲームオーバー", CENTER_X - ((pWHITE.getTextSize() * 7) / 2.0f), 150.0f, pWHITE);
            } else {
                canvas.drawText("ジャンケン", CENTER_X - ((pWHITE.getTextSize() * 5) / 2.0f), 150.0f, pWHITE);
                drawBtnRect(canvas, gBtn, pBLUE);
                canvas.drawText("グー", gBtn[BTN_X] + 15, gBtn[BTN_Y] + (gBtn[BTN_H] / 2) + 10, pWHITE);
                drawBtnRect(canvas, tBtn, pBLUE);
                canvas.drawText("チョキ", tBtn[BTN_X] + 8, gBtn[BTN_Y] + (gBtn[BTN_H] / 2) + 10, pWHITE);
                drawBtnRect(canvas, pBtn, pBLUE);
                canvas.drawText("パー", pBtn[BTN_X] + 15, gBtn[BTN_Y] + (gBtn[BTN_H] / 2) + 10, pWHITE);
            }
        } else {
            if(ev != null) {
                // On game over, any touch event, whatever its action, restores 10 coins and saves
                // them. The next frame then shows the selection buttons again.
                if(coin == 0) {
                    coin = 10;
                    editor.putInt("coin", coin);
                    editor.commit();
                } else {
                    // Only ACTION_DOWN inside a button counts; moves and releases on the selection
                    // screen are ignored.
                    if (touchBtnRect(ev, gBtn, MotionEvent.ACTION_DOWN)) {
                        scrn = SCRN_GAME_002;
                        sel = 0;
                    }
                    if (touchBtnRect(ev, tBtn, MotionEvent.ACTION_DOWN)) {
                        scrn = SCRN_GAME_002;
                        sel = 1;
                    }
                    if (touchBtnRect(ev, pBtn, MotionEvent.ACTION_DOWN)) {
                        scrn = SCRN_GAME_002;
                        sel = 2;
                    }
                    // scrn only becomes SCRN_GAME_002 here if a button was hit, so one round is
                    // played per press.
                    if (scrn == SCRN_GAME_002) {
                        // The CPU hand is compared with the player's. Equal is a draw. A CPU hand
                        // one below the player's, or CPU パー against グー, is a loss costing one
                        // coin. Anything else wins one coin. E.g. sel 1 with dice 0 loses, and sel
                        // 1 with dice 2 wins.
                        dice = rand(3);
                        if(dice == sel) { //あいこ
                            win = 0;
                            aiko++;
                        } else if(dice == (sel - 1) || (sel == 0 && dice == 2)) { //負け
                            win = 1;
                            make++;
                            coin--;
                        } else { //勝ち
                            win = 2;
                            kachi++;
                            coin++;
                        }
                        //データ保存
                        editor.putInt("kachi", kachi);
                        editor.putInt("make", make);
                        editor.putInt("aiko", aiko);
                        editor.putInt("coin", coin);
                        editor.commit();
                    }
                }
            }
        }
    }

    // じゃんけんゲーム002
    private void scrnGame002(Canvas canvas, MotionEvent ev) {
        // One 200×50 button, centred horizontally below the middle of the screen, is used both to
        // draw and to test the touch.
        int[] btn = new int[4];
        btn[BTN_X] = CENTER_X - 100;
        btn[BTN_Y] = CENTER_Y + 50;
        btn[BTN_W] = 200;
        btn[BTN_H] = 50;
        if(canvas != null) {
            //おそらくこの処理は非常に冗長
            String cpuHand = null;
            // Shows the last round stored by scrnGame001: the CPU hand at y 100, the result at 150
            // and the player's hand at 200.
            switch(dice) {
                case 0: cpuHand = "グー"; break;
                case 1: cpuHand = "チョキ"; break;
                case 2: cpuHand = "パー"; break;
            }
            canvas.drawText(cpuHand, CENTER_X - (cpuHand.length() * pWHITE.getTextSize()) / 2.0f, 100.0f, pWHITE);
            String yourHand = cpuHand;
            switch(sel) {
                case 0: yourHand = "グー"; break;
                case 1: yourHand = "チョキ"; break;
                case 2: yourHand = "パー"; break;
            }
            canvas.drawText(yourHand, CENTER_X - (yourHand.length() * pWHITE.getTextSize()) / 2.0f, 200.0f, pWHITE);
            String result = yourHand;
            switch(win) {
                case 0: result = "あいこです"; break;
                case 1: result = "CPUの勝ちです"; break;
                case 2: result = "あなたの勝ちです"; break;
            }
            canvas.drawText(result, CENTER_X - (result.length() * pWHITE.getTextSize()) / 2.0f, 150.0f, pWHITE);
            drawBtnRect(canvas, btn, pBLUE);
            // The label x is half the button width minus twice the text size: 100 − 40 = 60 px
            // from the button's left edge.
            canvas.drawText("再戦", btn[BTN_X] + ((btn[BTN_W] / 2) - (pWHITE.getTextSize() * 2.0f)), btn[BTN_Y] + (btn[BTN_H] / 2) + 10, pWHITE);
        } else {
            if(ev != null) {
                // Pressing the button returns to the selection screen without changing any counts.
                if (touchBtnRect(ev, btn, MotionEvent.ACTION_DOWN)) {
                    scrn = SCRN_GAME_001;
                }
            }
        }
    }

    // じゃんけんゲーム003
    private void scrnGame003(Canvas canvas, MotionEvent ev) {
    }

    // じゃんけんゲーム004
    private void scrnGame004(Canvas canvas, MotionEvent ev) {
    }

    // 乱数発生
    public int rand(int r) {
        // Returns a value from 0 to r−1; r must be positive or nextInt throws. A new Random is
        // created on each call.
        return new Random().nextInt(r);
    }

    // ボタンを表示
    public void drawBtnRect(Canvas canvas, int[] btn, Paint p) {
        // Draws the rectangle from (x, y) to (x+w, y+h), using the layout given by the BTN_
        // indices.
        canvas.drawRect(btn[BTN_X], btn[BTN_Y], btn[BTN_X] + btn[BTN_W], btn[BTN_Y] + btn[BTN_H], p);
    }

    // タッチダウン処理 ＆ ボタン内のタッチ判定
    public boolean touchBtnRect(MotionEvent ev, int[] btn, int action) {
        // True only for the given action with the point strictly inside the rectangle; a touch
        // exactly on an edge does not count.
        return (ev.getAction() == action && (ev.getX() > btn[BTN_X] && ev.getX() < (btn[BTN_X] + btn[BTN_W]) && ev.getY() > btn[BTN_Y] && ev.getY() < (btn[BTN_Y] + btn[BTN_H])));
    }

}

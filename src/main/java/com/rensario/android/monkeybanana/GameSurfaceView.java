/*
 * Runs a paddle-and-bricks game on a SurfaceView, drawing every frame into a fixed 320x480
 * offscreen bitmap that is then scaled and centred onto the real surface. A worker thread started
 * in surfaceCreated loops in run(): on its first pass it loads bitmaps, builds the trig tables and
 * resets the game. After that, each pass turns the latest accelerometer, touch and key input into
 * paddle moves or a launch, then calls updateFrame. updateFrame advances the simulation at most
 * once every 30 ms, using moveBall, reflect and intersects for ball motion and collisions, and
 * bonusPhase switches between brick stages, a monkey-catching bonus stage and a bonus tally. The
 * UI callbacks only store input in fields, and surfaceDestroyed stops the loop through the
 * MonkeyBanana flags before joining the thread.
 */
package com.rensario.android.monkeybanana;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Implements SurfaceHolder.Callback so the surface lifecycle starts and stops the game thread, and
 * Runnable so that thread runs this class's own loop. All game coordinates are in the 320x480
 * logical space of the offscreen bitmap. The game state is held in static fields, so it is shared
 * by every instance.
 */
public final class GameSurfaceView extends SurfaceView
implements SurfaceHolder.Callback, Runnable{
    /**
     * The run() loop keeps going only while this is non-null and MonkeyBanana.stopped is false. A
     * new thread is created in each surfaceCreated, and the field is nulled after the join in
     * surfaceDestroyed.
     */
    private Thread thread;
    private SurfaceHolder holder;

    /**
     * Holds the delayedStartRunnable that run() posts through handler five seconds after loading
     * finishes.
     */
    private Runnable startRunnable;
    MonkeyBanana activity = null;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * view, so the posted runnable runs there and not on the game thread.
     */
    private Handler handler = new Handler();
    /**
     * Factor from logical 320x480 pixels to screen pixels. It starts as the display density and is
     * replaced in surfaceChanged by the smaller fit ratio, clamped to 0.5..3.5.
     */
    private float scale = 1.0f;
    /**
     * Used only as the vertical fit ratio that surfaceChanged compares against scale; no drawing
     * reads it.
     */
    private float scaleY = 1.0f;

    /**
     * While 0, run() takes its loading branch instead of playing; the end of that branch sets it
     * to 1, so loading happens once per view instance.
     */
    private int initialized = 0; //1:初期化終了
    /**
     * Volatile so the busy-wait in surfaceDestroyed, running on another thread, sees the game
     * thread clear it after a frame or after loading.
     */
    private volatile int drawing = 0; //描画フレーム中なら1

    /**
     * 320x480 RGB_565 bitmap created once in run(). Every draw helper paints into it through
     * offscreenCanvas, and updateFrame copies it to the screen.
     */
    private Bitmap offscreen = null;
    /**
     * Indexed by stage/4 during brick stages and by stage/4+3 during bonus phases. Since stage is
     * capped at 16, the indices stay within 0..7.
     */
    private Bitmap[] backgrounds = new Bitmap[8];
    private Bitmap spriteSheet;
    /**
     * Entries 0-8 are drawn for plain bricks, 9-11 for item bricks (brickTypes above 8), and 12
     * for the monkeys in the bonus stage.
     */
    private Bitmap[] brickBitmaps = new Bitmap[13];
    private Canvas offscreenCanvas;

    /**
     * Four parallel arrays for the input arrow effects: bitmap, remaining frames, and draw
     * position. Input only ever arms slots 0, 2 and 3, and drawEffects walks the first four.
     */
    private Bitmap[] effectBitmaps = new Bitmap[9];
    private int[] effectFrames = new int[9];
    private int[] effectX = new int[9];
    private int[] effectY = new int[9];

    private int screenWidth = 0;		//スクリーン幅
    private int screenHeight = 0;		//スクリーン高さ
    private int offsetX = 0;			//ゲーム画面描画時の左オフセット
    private int offsetY = 0;			//ゲーム画面描画時の上オフセット
    /**
     * The value -999 means no key. run() resets it to that after every pass, and the -1 written by
     * onKeyUp also matches none of the keycodes run() checks.
     */
    private int pressedKey = -999;		//キー入力
    /**
     * The last MotionEvent action, kept until the next touch event. Because of this, a held
     * ACTION_MOVE keeps steering the paddle and a finished ACTION_UP keeps being seen.
     */
    private int touchAction = -999;		//MotionEventのaction
    private int touchX = 0;			//タッチ時のX座標
    private int touchY = 0;			//タッチ時のY座標
    /**
     * Set to 1 on ACTION_DOWN or ACTION_MOVE and cleared on ACTION_UP, so the launch on release
     * fires only once per press.
     */
    private int touching = 0;			//タッチ中フラグ
    private int touchCounter = 0;		//タッチ用カウンタ

    /**
     * Wall-clock time in ms after which updateFrame may simulate the next frame; it is set 30 ms
     * ahead each time a frame runs.
     */
    private long nextFrameTime; //次フレームの時刻
    /**
     * Set once a frame has been simulated; updateFrame copies the offscreen bitmap to the surface
     * only when this is 1, then clears it.
     */
    private int frameReady; //スクリーン描画フラグ

    private String text;
    private float textWidth;
    private float textX;

    //get param
    private static final int[] columnTable = { //brick横の数
        5,10,10,14,14,18,18,20,20,23,23,23,25,25,25,28,28
    };
    /**
     * All three per-stage tables have 17 entries indexed by stage 0..16, with the largest values
     * (20 rows, 28 columns) fitting the 20x32 brick arrays. For example, stage 0 lays out 5
     * columns by 2 rows with a 50 px paddle.
     */
    private static final int[] rowTable = { //brick縦の数
        2,3,4,5,6,7,8,10,12,13,14,15,16,17,18,20,20
    };
    /**
     * Paddle length in logical pixels for each stage. It also sets the paddle's collision span in
     * moveBall and its clamp at the right edge.
     */
    private static final int[] paddleLengthTable = { //バーの長さ
        50,50,50,50,40,40,40,40,30,30,30,30,20,20,20,20,20
    };

    //dynamic param
    private static int stage = 0; //ステージNo
    /**
     * Incremented when each bonus stage begins. It picks the monkeys' speed tier (below 2, below
     * 4, otherwise), and once it is above 3, finishing a bonus tally ends the game.
     */
    private static int loopCount = 0; //ループNo(4ステージで+1)
    private static int bonusPhase = 0; //ステージ間フラグ(0:ゲーム中 1:ボーナスステージ中 2:ボーナス加算中)
    /**
     * Counts monkeys that were caught or fell past the bottom during a bonus stage. Higher counts
     * make monkeys fall more often, and past 20 each further drop removes the monkey instead of
     * refilling it.
     */
    private static int droppedMonkeys = 0; //落ちたサル数(20を超えると消滅)
    private static int paddleLength; //パドルの長さ
    private static int bonus = 0; //ボーナス
    /**
     * Per-monkey top-left positions for the bonus stage; each monkey i starts at (i*30+10,
     * i*30+30).
     */
    private static int[] monkeyX = new int[10]; //各サルのX座標
    private static int[] monkeyY = new int[10]; //各サルのY座標
    private static int[] monkeyState = new int[10]; //各サルのステータス(0:消滅 1:移動 2:逆移動 3:落下 4:補充中)
    /**
     * When 1, updateFrame shows the game-over screen, and the next launch input calls initGame
     * instead of launching.
     */
    private static int gameOver = 0; //ゲームオーバーフラグ
    /**
     * Stays 0 until the first launch after initGame. While it is 0 on level 1, the HUD shows the
     * high score instead of the score.
     */
    private static int started = 0; //始めてか否か
    private static int lives; //残り機
    /**
     * Allows one extra life per game, given the first time score passes 5000 either on a brick hit
     * or during the bonus tally.
     */
    private static int extraLifeGiven; //機数追加フラグ
    /**
     * Frames left for the rising 1UP text. It is set to 30, and the text's y is counter*8-80, so
     * it moves up 8 px per frame, from 152 down to -80.
     */
    private static int oneUpCounter; //機数追加アニメーションカウンタ
    /**
     * Counts 0..3; on each wrap animCounter advances. animCounter wraps after 7, so it changes
     * every fourth frame and cycles through 0..7.
     */
    private static int frameCounter = 0; //フレームカウンタ
    private static int animCounter = 0; //アニメーション用カウンタ
    /**
     * Per-degree values for 0..90 degrees, scaled by 10000 and filled by initTables; moveBall
     * reads them to turn an angle into x and y steps and to turn a direction back into an angle.
     */
    private static int[] sinTable = new int[91]; //sin値テーブル
    private static int[] cosTable = new int[91]; //cos値テーブル
    private static int[] tanTable = new int[91]; //tan値テーブル
    /**
     * Set to 180 and 360 by initTables. moveBall uses them for table indexing, so that method
     * needs initTables to have run first.
     */
    private static int halfTurn; //半周の角度
    private static int fullTurn; //一周の角度
    /**
     * Together with paddleStopFrames, this detects that the paddle has stopped moving so that
     * updateFrame can flatten its tilt.
     */
    private static int paddlePrevX; //前フレームでのパドル左上X座標
    private static int paddleStopFrames; //パドル停止後のフレーム数
    private static int paddleX; //パドル左上X座標
    private static int paddleY; //パドル左上Y座標
    private static int paddleTargetX; //パドル左上X座標(移動先)
    /**
     * Per-step x and y movement of the ball from its last moveBall call, with y positive downward.
     */
    private static int[] ballDelta = new int[2]; //ボール移動量
    /**
     * 0 flat, 1 after a move left, 2 after a move right. It changes how the bar is drawn, the
     * collision surface, bounce angles, launch angle and which way a picked-up item slides the
     * paddle.
     */
    private static int paddleTilt; //パドル傾き(0=無移動 1=左移動 2=右移動)
    /**
     * Holds the wall clipping result from moveBall. The code values are 0 for no wall, 1 right, 2
     * top, 3 left and 4 bottom, and 5 to 8 for exact corner hits (top-right, top-left,
     * bottom-left, bottom-right).
     */
    private static int[] ballHit = new int[3]; //ボール移動先(x,y,衝突面)
    /**
     * Set to 5 on a paddle hit. Because updateFrame decrements it before drawing, the bar is drawn
     * lowered by 4, 3, 2, 1 and then 0 px over the following frames.
     */
    private static int paddleBendFrames; //ボール衝突時残りフレーム数
    private static int ballX; //ボール左上X座標
    private static int ballY; //ボール左上Y座標
    /**
     * Degrees with 0 pointing right and 90 pointing up the screen, increasing counterclockwise;
     * 180..360 means the ball is falling.
     */
    private static int ballAngle; //ボール飛行角度(0～360)
    /**
     * Pixels per moveBall step. A launch sets 10 and a paddle hit sets hitLevel+10. updateFrame
     * then lowers it while rising and raises it while falling, capped at 5.
     */
    private static int ballSpeed; //ボール移動速度
    private static int ballMoving; //ボール移動(0:静止 1:移動)
    /**
     * Counts bounces that leave the ball near an axis. Once it exceeds 2, the angle is rotated by
     * a random 15..35 degrees to avoid flat or vertical loops.
     */
    private static int angleFixCount; //ボール角度補正カウンタ
    private static int hitLevel; //パドルで打ち返した回数(最大20)
    private static int missFrames; //ミス時残りフレーム数
    private static int acceleration; //ボール移動速度の変化量(最大3)
    /**
     * Frames before acceleration may start growing again; a paddle hit sets it to hitLevel*2+5,
     * and wall or brick bounces reset it to 0.
     */
    private static int accelDelay; //速度変化開始までのフレーム数
    private static int score; //スコア
    /**
     * Each brick adds combo*10 to score after combo is incremented, so successive bricks score 10,
     * 20, 30 and so on. A paddle hit or a stage clear resets it.
     */
    private static int combo; //ブロック連鎖数

    /**
     * 1 for a brick that is still present and 0 otherwise, indexed [row][col]. Only the first
     * brickRows x brickColumns cells are used, and the rest are kept at 0.
     */
    private static int[][] bricks = new int[20][32]; //ブロック
    private static int[][] brickTypes = new int[20][32]; //ブロック外観(0～8:普通 9～:アイテム入り)
    private static int brickColumns; //横に並べるブロックの数
    private static int brickRows; //縦に並べるブロックの数
    /**
     * Derived from brickColumns as 318/columns-3, with the height set to width*40/56 to keep the
     * 56x40 image aspect.
     */
    private static int brickWidth; //brick横の長さ
    private static int brickHeight; //brick縦の長さ
    private static int brickLeft; //左上X座標(左右センタリング用)
    private static int brickTop; //左上Y座標

    private static int[] itemX = new int[10]; //アイテムX座標
    private static int[] itemY = new int[10]; //アイテムY座標
    /**
     * Items spawn at state 1 from broken item bricks, fall to state 2 below paddleY, and return to
     * 0 when picked up or when a stage resets.
     */
    private static int[] itemState = new int[10]; //アイテムステータス(0:消滅 1:落下中 2:着地)
    /**
     * While non-zero, the paddle slides 6 px per frame toward that side until it reaches an edge,
     * and input moves are ignored.
     */
    private static int itemSlide = 0; //アイテムによるパドル自動移動(0:なし 1:左 2:右)

    /**
     * このクラスのコンストラクタ
     * @param context アクティビティ親クラス
     */
    public GameSurfaceView(Context context) {
        // The context must be the MonkeyBanana activity, or the cast below throws a
        // ClassCastException. The scale starts at the display density and the screen size at a
        // 200x200 placeholder until surfaceChanged supplies the real values; registering this view
        // as the holder callback is what makes the surface events start and stop the game thread.
        super(context);

        //親アクティビティの取得
        this.activity = (MonkeyBanana)context;

        //初期化前
        initialized = 0;

        //スクリーンサイズ初期化
        screenWidth = 200;
        screenHeight = 200;

        //画面密度
        this.scaleY = context.getResources().getDisplayMetrics().density;
        this.scale = this.scaleY;

        touching = 0;
        touchCounter = 0;
        holder = getHolder();
        holder.addCallback(this);
        holder.setFixedSize(getWidth(), getHeight());
    }

    /**
     * MIN以上MAX以下の乱数を返す
     * @param min 最小値
     * @param max 最大値
     * @return 乱数
     */
    private static int randomRange( int min, int max ) {
        // Returns min + RandomHelper.nextInt(max-min+1); when max < min, num is not positive and
        // min is returned without drawing a number. For example, randomRange(0,100)==7 picks one
        // value out of 101.
        int ret = min;
        final int num = (max-min) + 1;
        if ( 0 < num ) ret = min + RandomHelper.nextInt(num);
        return ret;
    }

    /**
     * 入力方向エフェクトを描画する
     */
    private void drawEffects() {
        // Only the first four slots are drawn. Each active slot loses one frame per call, so an
        // arrow armed with 5 by input shows for five frames.
        for ( int cnt = 0; cnt < 4; ++cnt ) {
            if ( 0 < this.effectFrames[cnt] ) {
                this.effectFrames[cnt]--;
                this.offscreenCanvas.drawBitmap( this.effectBitmaps[cnt], this.effectX[cnt], this.effectY[cnt], null);
            }
        }
    }

    /**
     * 背景を描画する
     * @param index 背景番号
     */
    private void drawBackground( final int index ) {
        // Uses the same rect for source and destination, so the top-left 320x480 of the background
        // is copied unscaled.
        final Rect rect = new Rect(0, 0, 320, 480);
        this.offscreenCanvas.drawBitmap( this.backgrounds[index], rect, rect, null);
    }

    /**
     * スプライトを描画する
     * @param num スプライト番号
     * @param x 座標X
     * @param y 座標Y
     */
    private void drawSprite( final int num, final int x, final int y ) {
        // Source rects on the sprite sheet. Entries 0-4 are 15x33 and drawn for the ball and the
        // bonus paddle, and 5-8 are 33x15 for the miss animation (stage%4+5). Entries 9-12 are
        // 22x27 tyre frames, 13 is the 18x20 item, and 14 is 13x12.
        final Rect sources[] = {
                new Rect(0, 0, 15, 33),new Rect(15, 0, 30, 33),new Rect(30, 0, 45, 33),new Rect(45, 0, 60, 33),new Rect(60, 0, 75, 33),
                new Rect(0, 33, 33, 48),new Rect(33, 33, 66, 48),new Rect(66, 33, 99, 48),new Rect(99, 33, 132, 48),
                new Rect(0, 48, 22, 75),new Rect(22, 48, 44, 75),new Rect(44, 48, 66, 75),new Rect(66, 48, 88, 75),
                new Rect(0, 75, 18, 95),new Rect(18, 75, 31, 87)
        };
        // The destination keeps the source size, so sprites are never scaled and (x,y) is their
        // top-left corner.
        final int width = sources[num].width(); //スプライトの幅
        final int height = sources[num].height(); //スプライトの高さ
        final Rect dest = new Rect( x, y, width+x, height+y );
        this.offscreenCanvas.drawBitmap( this.spriteSheet, sources[num], dest, null);
    }

    /**
     * ブロックを描画する
     * @param num ブロック画像番号
     * @param x 座標X
     * @param y 座標Y
     * @param width 描画する幅
     * @param height 描画する高さ
     */
    private void drawBrick( final int num, final int x, final int y, final int width, final int height ) {
        // The whole 56x40 brick image is stretched into width x height. For example, monkeys use
        // entry 12 at 28x20, and stage 0 bricks draw at 60x42.
        final Rect source = new Rect(0, 0, 56, 40); //画像サイズ
        final Rect dest = new Rect( x, y, (x+width), (y+height) );
        this.offscreenCanvas.drawBitmap( brickBitmaps[num], source, dest, null);
    }

    /**
     * 2つの矩形が重なっているか調べる
     * @param o 1つ目のオブジェクトデータ(x,y,width,height)
     * @param b 2つ目のオブジェクトデータ(x,y,width,height)
     * @return 重なっていればtrue
     */
    private static boolean intersects( final int o[], final int b[] ) {
        // Treats each array as x, y, width, height with inclusive edges, and returns true if any
        // corner of o lies inside b or any corner of b lies inside o. For example, o={10,10,5,5}
        // and b={14,14,10,10} overlap because o's corner (15,15) is inside b.
        boolean ret = false;

        if ( ret == false ) {
            if ( o[0] >= b[0] && o[0] <= (b[0]+b[2])
                    && o[1] >= b[1] && o[1] <= (b[1]+b[3]) ) {
                ret = true;
            }
        }
        if ( ret == false ) {
            if ( (o[0]+o[2]) >= b[0] && (o[0]+o[2]) <= (b[0]+b[2])
                    && o[1] >= b[1] && o[1] <= (b[1]+b[3]) ) {
                ret = true;
            }
        }
        if ( ret == false ) {
            if ( o[0] >= b[0] && o[0] <= (b[0]+b[2])
                    && (o[1]+o[3]) >= b[1] && (o[1]+o[3]) <= (b[1]+b[3]) ) {
                ret = true;
            }
        }
        if ( ret == false ) {
            if ( (o[0]+o[2]) >= b[0] && (o[0]+o[2]) <= (b[0]+b[2])
                    && (o[1]+o[3]) >= b[1] && (o[1]+o[3]) <= (b[1]+b[3]) ) {
                ret = true;
            }
        }
        if ( ret == false ) {
            if ( b[0] >= o[0] && b[0] <= (o[0]+o[2])
                    && b[1] >= o[1] && b[1] <= (o[1]+o[3]) ) {
                ret = true;
            }
        }
        if ( ret == false ) {
            if ( (b[0]+b[2]) >= o[0] && (b[0]+b[2]) <= (o[0]+o[2])
                    && b[1] >= o[1] && b[1] <= (o[1]+o[3]) ) {
                ret = true;
            }
        }
        if ( ret == false ) {
            if ( b[0] >= o[0] && b[0] <= (o[0]+o[2])
                    && (b[1]+b[3]) >= o[1] && (b[1]+b[3]) <= (o[1]+o[3]) ) {
                ret = true;
            }
        }
        if ( ret == false ) {
            if ( (b[0]+b[2]) >= o[0] && (b[0]+b[2]) <= (o[0]+o[2])
                    && (b[1]+b[3]) >= o[1] && (b[1]+b[3]) <= (o[1]+o[3]) ) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 面に当たった時の跳ね返り角度を返す
     * @param angle 現在の角度
     * @param surface 0:右の面 1:上の面 2:左の面 3:下の面(パドル)
     * @return 新しい角度
     */
    private static int reflect( final int angle, final int surface ) {
        // Mirrors the angle only when the ball is heading into the given surface, and otherwise
        // returns it unchanged modulo 360. For the right or left wall the result is 180-a, and for
        // the top or bottom it is 360-a. For example, 30 at the right wall gives 150, 60 at the
        // top gives 300, and 250 on the paddle gives 110.
        int reflected = angle % 360;
        if ( surface == 0 ) {
            if ( 90 > reflected || 270 < reflected ) {
                reflected = (540-reflected)%360;
            }
        }
        else if ( surface == 1 ) {
            if ( 0 < reflected && 180 > reflected ) {
                reflected = (720-reflected)%360;
            }
        }
        else if ( surface == 2 ) {
            if ( 90 < reflected && 270 > reflected ) {
                reflected = (540-reflected)%360;
            }
        }
        else if ( surface == 3 ) {
            if ( 180 < reflected && 360 > reflected ) {
                reflected = (720-reflected)%360;
            }
        }
        return reflected;
    }

    /**
     * ゲームデータを初期化
     */
    private void initGame() {
        // Resets the whole game to stage 0 with 5 lives and no score. It is called once after
        // loading, and again when a launch input arrives while gameOver is 1.
        int number = 0;

        //初期化
        stage = 0;
        brickColumns = columnTable[stage];
        brickRows = rowTable[stage];
        paddleLength = paddleLengthTable[stage];
        loopCount = 0;
        bonusPhase = 0;
        droppedMonkeys = 0;
        bonus = 0;
        started = 0;
        gameOver = 0;
        lives = 5;
        extraLifeGiven = 0;
        oneUpCounter = 0;

        //サルの初期化
        for( number = 0; number < 10; ++number ) {
            // Monkeys stand on a diagonal with 30 px steps, each moving right, ready for the first
            // bonus stage.
            monkeyX[number] = number*30+10;
            monkeyY[number] = number*30+30;
            monkeyState[number] = 1;
        }

        //パドルの初期化
        paddleStopFrames = 0;
        // Centres the paddle: with stage 0's length of 50, left = (320-50)/2 = 135.
        final int left = (320-paddleLength)/2;
        paddlePrevX = left;
        paddleX = left;
        paddleTargetX = left;
        paddleY = 456;
        paddleTilt = 0;
        paddleBendFrames = 0;
        // Rests the ball on the paddle: x = 135+(50-15)/2 = 152, and y = 456-34 = 422, so the
        // 33-pixel-tall ball ends 1 px above the paddle line.
        ballX = paddleX + (paddleLength-15)/2;
        ballY = paddleY - 34;
        ballAngle = 0;
        ballSpeed = 0;
        ballMoving = 0;
        angleFixCount = 0;
        acceleration = 0;
        accelDelay = 0;
        hitLevel = 0;
        missFrames = 0;

        //ブロックの初期化
        brickWidth = 318/brickColumns - 3;
        brickHeight = brickWidth*40/56;
        brickLeft = ((320) - (brickWidth+3) * brickColumns) / 2 + 1;
        brickTop = 30;
        // Clears the full 20x32 grid so cells left over from a larger layout cannot count as
        // bricks.
        for ( int cnt = 0; cnt < 20; ++cnt ) {
            for ( int cnt1 = 0; cnt1 < 32; ++cnt1 ) {
                bricks[cnt][cnt1] = 0;
                brickTypes[cnt][cnt1] = 0;
            }
        }

        //ブロック作成
        for ( int row = 0; row < brickRows; ++row ) {
            for ( int col = 0; col < brickColumns; ++col ) {
                bricks[row][col] = 1;
                // Stage 0 draws types only from 0..8, so it has no item bricks.
                brickTypes[row][col] = randomRange( 0, 8 );
            }
        }
        //アイテム初期化
        for ( int num = 0; num < 10; ++num ) {
            itemX[num] = 0;
            itemY[num] = 0;
            itemState[num] = 0; //0:消滅 1:落下中 2:着地
        }
        itemSlide = 0;

        frameCounter = 0;
        animCounter = 0;
        score = 0; //Score
        combo = 0; //連鎖数
    }

    /**
     * サウンドを再生する
     * @param n サウンド番号
     */
    private static void playSound( final int n ) {
        // Plays sound 0, 1 or 2 only when MonkeyBanana.soundOn is 1; any other number plays
        // nothing.
        if ( MonkeyBanana.soundOn == 1 ) {
            if ( n == 0 ) {
                MonkeyBanana.playSound(0); //衝突音
            }
            else if ( n == 1 ) {
                MonkeyBanana.playSound(1); //ミス音
            }
            else if ( n == 2 ) {
                MonkeyBanana.playSound(2); //反射音
            }
        }
    }

    /**
     * 画面更新
     */
    private void updateFrame() {
        // Called once per loop pass. It simulates and draws a new frame only when more than 30 ms
        // have passed, and otherwise sleeps 10 ms. In both cases the surface is updated only when
        // frameReady is set.
        Paint paint = new Paint();
        paint.setAntiAlias(true); //アンチエイリアス:有効
        paint.setStyle(Paint.Style.FILL);

        if ( System.currentTimeMillis() > nextFrameTime ) {
            nextFrameTime = System.currentTimeMillis() + 30; //次フレームは30ms後

            //アニメーションカウンタの更新
            frameCounter++;
            // Example: frameCounter counts 1, 2, 3, and on reaching 4 it wraps to 0 and
            // animCounter advances, so animations step every fourth frame.
            if ( 3 < frameCounter ) {
                frameCounter = 0;
                animCounter++;
            }
            if ( 7 < animCounter ) animCounter = 0;

            //ボーナスステージでは別の背景
            if ( bonusPhase==0 ) {
                // Normal play uses background stage/4, and bonus phases use stage/4+3.
                this.drawBackground( stage/4 );
            }
            else {
                this.drawBackground( (stage/4) + 3 );
            }

            //着弾エフェクト終了
            if ( 0 < paddleBendFrames ) paddleBendFrames--;

            //パドル停止後6フレームで傾きを戻す
            if ( 0 < paddleStopFrames ) {
                // Input sets paddleStopFrames to 1 on every move. Here it counts frames in which
                // paddleX has not changed, and after more than 6 such frames the tilt returns to
                // flat.
                if ( paddlePrevX == paddleX ) {
                    paddleStopFrames++;
                    if ( 6 < paddleStopFrames ) {
                        paddleTilt = 0;
                        paddleStopFrames = 0;
                    }
                }
            }

            // Stored before paddleX is updated from paddleTargetX later in this frame, so the
            // comparison above sees paddleX from the last two frames.
            paddlePrevX = paddleX; //前フレームでの左上X座標

            // The game-over screen is redrawn every frame. The high score is raised to the final
            // score, and ScoreSaveTask is queued through the activity only while registeredScore
            // is below it; after the first frame, highScore equals score and nothing more is
            // queued.
            if ( gameOver == 1 ) { //ゲームオーバー
                paint.setTextSize(36f);
                if ( MonkeyBanana.highScore < score ) {
                    MonkeyBanana.highScore = score;

                    //ハイスコア登録
                    if ( MonkeyBanana.registeredScore < MonkeyBanana.highScore ) this.activity.runTask( new ScoreSaveTask(this) );
                }

                // Each text line is drawn four times in white, shifted by one pixel diagonally,
                // and then once in red on top to give an outline; x centres it using measureText.
                text = "-- GAME OVER --";
                textWidth = paint.measureText(text);
                textX = (320.0f-textWidth)/2.0f;
                paint.setColor(Color.WHITE); //白
                this.offscreenCanvas.drawText( text, textX-1, 201, paint );
                this.offscreenCanvas.drawText( text, textX+1, 201, paint );
                this.offscreenCanvas.drawText( text, textX-1, 199, paint );
                this.offscreenCanvas.drawText( text, textX+1, 199, paint );
                paint.setColor(Color.RED); //赤
                this.offscreenCanvas.drawText( text, textX, 200, paint );

                //Score数
                text = "Score: ";
                textWidth = paint.measureText(text);
                textX = (320.0f-textWidth)/2.0f;
                paint.setColor(Color.WHITE); //白
                this.offscreenCanvas.drawText( text, textX-1, 241, paint );
                this.offscreenCanvas.drawText( text, textX+1, 241, paint );
                this.offscreenCanvas.drawText( text, textX-1, 239, paint );
                this.offscreenCanvas.drawText( text, textX+1, 239, paint );
                paint.setColor(Color.RED); //赤
                this.offscreenCanvas.drawText( text, textX, 240, paint );

                text = " " + score;
                textWidth = paint.measureText(text);
                textX = (320.0f-textWidth)/2.0f;
                paint.setColor(Color.WHITE); //白
                this.offscreenCanvas.drawText( text, textX-1, 281, paint );
                this.offscreenCanvas.drawText( text, textX+1, 281, paint );
                this.offscreenCanvas.drawText( text, textX-1, 279, paint );
                this.offscreenCanvas.drawText( text, textX+1, 279, paint );
                paint.setColor(Color.RED); //赤
                this.offscreenCanvas.drawText( text, textX, 280, paint );
            }
            else if ( bonusPhase == 2 ) { //ボーナス加算
                // Three animated sprites 17 px apart stand in for the paddle during bonus phases,
                // which fits the fixed 50 px catch width used below.
                this.drawSprite( animCounter%4, paddleX, (paddleY-13) );
                this.drawSprite( (animCounter+1)%4, paddleX+17, (paddleY-13) );
                this.drawSprite( (animCounter+2)%4, paddleX+34, (paddleY-13) );

                paint.setTextSize(28f);
                paint.setColor(Color.WHITE); //白
                this.offscreenCanvas.drawText( " Score: "+score, 19, 29, paint );
                this.offscreenCanvas.drawText( " Score: "+score, 21, 29, paint );
                this.offscreenCanvas.drawText( " Score: "+score, 19, 31, paint );
                this.offscreenCanvas.drawText( " Score: "+score, 21, 31, paint );

                this.offscreenCanvas.drawText( " BONUS: " + bonus, 19, 59, paint );
                this.offscreenCanvas.drawText( " BONUS: " + bonus, 21, 59, paint );
                this.offscreenCanvas.drawText( " BONUS: " + bonus, 19, 61, paint );
                this.offscreenCanvas.drawText( " BONUS: " + bonus, 21, 61, paint );

                paint.setColor(Color.RED); //赤
                this.offscreenCanvas.drawText( " Score: "+score, 20, 30, paint );
                this.offscreenCanvas.drawText( " BONUS: " + bonus, 20, 60, paint );

                //ボーナスをスコアへ250ずつ加算
                if ( bonus < 250 ) {
                    score += bonus;
                    bonus = 0;
                    bonusPhase = 0;
                    if ( 3 < loopCount ) gameOver = 1;
                }
                else {
                    score += 250;
                    bonus -= 250;
                }
                if ( 999999999 < score ) score = 999999999; //最大表示数

                // The tally can push score past 5000, so the one-time extra life is checked here
                // too.
                if ( extraLifeGiven == 0 && 5000 < score ) {
                    lives++; //残りサル数
                    extraLifeGiven = 1; //フラグオン
                    oneUpCounter = 30; //表示カウンタセット
                }

                if ( 0 < oneUpCounter ) {
                    oneUpCounter--;
                    paint.setTextSize(32f);
                    paint.setColor(Color.WHITE); //白
                    this.offscreenCanvas.drawText( "1UP", 159, (oneUpCounter<<3)-80-1, paint );
                    this.offscreenCanvas.drawText( "1UP", 161, (oneUpCounter<<3)-80-1, paint );
                    this.offscreenCanvas.drawText( "1UP", 159, (oneUpCounter<<3)-80+1, paint );
                    this.offscreenCanvas.drawText( "1UP", 161, (oneUpCounter<<3)-80+1, paint );
                    paint.setColor(Color.RED); //赤
                    this.offscreenCanvas.drawText( "1UP", 160, (oneUpCounter<<3)-80, paint );
                }
            }
            else if ( bonusPhase == 1 ) { //ボーナスステージ
                // Bonus stages apply the input target immediately; the paddle has no other motion
                // here.
                paddleX = paddleTargetX;

                //サル有りフラグ
                int monkeyCount = 0;
                for ( int i = 0; i < 10; ++i ) {
                    if ( monkeyState[i] != 0 ) {
                        monkeyCount++;

                        if ( monkeyState[i] == 1 ) { //移動中
                            // The first two bonus stages move monkeys 2 px sideways per frame. The
                            // next two move them 6 px sideways and 2 px down, and later ones 10 px
                            // sideways and 4 px up; the reverse direction undoes the vertical
                            // drift.
                            if ( loopCount < 2 ) monkeyX[i] += 2;
                            else if ( loopCount < 4 ) {
                                monkeyX[i] += 6;
                                monkeyY[i] += 2;
                            }
                            else {
                                monkeyX[i] += 10;
                                monkeyY[i] -= 4;
                            }

                            //端まで達した
                            if ( monkeyX[i] > (320-30) ) monkeyState[i] = 2;
                        }
                        else if ( monkeyState[i] == 2 ) { //逆移動
                            if ( loopCount < 2 ) monkeyX[i] -= 2;
                            else if ( loopCount < 4 ) {
                                monkeyX[i] -= 6;
                                monkeyY[i] -= 2;
                            }
                            else {
                                monkeyX[i] -= 10;
                                monkeyY[i] += 4;
                            }

                            //端まで達した
                            if ( monkeyX[i] < 2 ) monkeyState[i] = 1;
                            else {
                                if ( droppedMonkeys < 20 ) {
                                    if ( randomRange( 0, 100 ) == 7 ) {
                                        monkeyState[i] = 3;
                                    }
                                }
                                else if ( droppedMonkeys < 27 ) {
                                    if ( randomRange(0,10) == 7 ) {
                                        monkeyState[i] = 3;
                                    }
                                }
                                else {
                                    monkeyState[i] = 3;
                                }
                            }
                        }
                        else if ( monkeyState[i] == 3 ) { //落下
                            // Falls 10 px per frame and is tested against a 50 px wide box from
                            // paddleY to the bottom of the screen, whatever paddleLength is.
                            monkeyY[i] += 10;

                            //パドルで受け止めた
                            if ( GameSurfaceView.intersects( new int[]{monkeyX[i],monkeyY[i],28,20}, new int[]{paddleX,paddleY,50,(480-paddleY)} ) ) {
                                // A caught monkey is moved above the screen into its own column
                                // for refilling, and adds 500 to the bonus. Once more than 20
                                // drops have been counted, the monkey is removed instead. With ten
                                // monkeys, drops 21 through 30 remove one each, so the stage ends
                                // on the 30th drop.
                                monkeyY[i] = -40; //画面外へ
                                monkeyX[i] = i * 30 + 10;
                                monkeyState[i] = 4;
                                bonus += 500; //ボーナス加算
                                if ( 999999999 < bonus ) bonus = 999999999; //最大表示数
                                playSound( 0 ); //衝突音
                                droppedMonkeys++;
                                if ( 20 < droppedMonkeys ) {
                                    if ( 100 < droppedMonkeys ) droppedMonkeys = 100;
                                    monkeyState[i] = 0;
                                }
                            }
                            else {
                                // A monkey below y 510 counts as a drop with no bonus and follows
                                // the same refill-or-remove rule.
                                if ( 480+30 < monkeyY[i] ) {
                                    monkeyY[i] = -40; //画面外へ
                                    monkeyX[i] = i * 30 + 10;
                                    monkeyState[i] = 4;
                                    droppedMonkeys++;
                                    if ( 20 < droppedMonkeys ) {
                                        if ( 100 < droppedMonkeys ) droppedMonkeys = 100;
                                        monkeyState[i] = 0;
                                    }
                                }
                            }
                        }
                        else if ( monkeyState[i] == 4 ) { //補充中
                            // Refilling monkeys descend at their tier's speed until they pass
                            // their starting row y = i*30+30, and then move right again.
                            if ( loopCount < 2 ) monkeyY[i] += 2;
                            else if ( loopCount < 4 ) monkeyY[i] += 6;
                            else monkeyY[i] += 10;
                            if ( (i*30+30) < monkeyY[i] ) monkeyState[i] = 1;
                        }
                    }
                }

                //サルがいなくなったらボーナス加算へ
                if ( monkeyCount == 0 ) bonusPhase = 2;

                //サル描画
                for ( int i = 0; i < 10; ++i ) {
                    // Monkeys are drawn with brick image 12 at their 28x20 catch size.
                    if ( monkeyState[i] != 0 ) this.drawBrick( 12, monkeyX[i], monkeyY[i], 28, 20 );
                }

                this.drawSprite( animCounter%4, paddleX, (paddleY-13) );
                this.drawSprite( (animCounter+1)%4, paddleX+17, (paddleY-13) );
                this.drawSprite( (animCounter+2)%4, paddleX+34, (paddleY-13) );

                paint.setTextSize(28f);
                paint.setColor(Color.WHITE); //白
                this.offscreenCanvas.drawText( " Score: "+score, 19, 29, paint );
                this.offscreenCanvas.drawText( " Score: "+score, 21, 29, paint );
                this.offscreenCanvas.drawText( " Score: "+score, 19, 31, paint );
                this.offscreenCanvas.drawText( " Score: "+score, 21, 31, paint );

                this.offscreenCanvas.drawText( " BONUS: " + bonus, 19, 59, paint );
                this.offscreenCanvas.drawText( " BONUS: " + bonus, 21, 59, paint );
                this.offscreenCanvas.drawText( " BONUS: " + bonus, 19, 61, paint );
                this.offscreenCanvas.drawText( " BONUS: " + bonus, 21, 61, paint );

                paint.setColor(Color.RED); //赤
                this.offscreenCanvas.drawText( " Score: "+score, 20, 30, paint );
                this.offscreenCanvas.drawText( " BONUS: " + bonus, 20, 60, paint );
            }
            else {
                // Before launch, the ball follows the paddle and is centred on it at the resting
                // height.
                if ( ballMoving == 0 ) { //ボールが停止中はパドルに乗せる
                    ballX = paddleX + (paddleLength-15)/2;
                    ballY = paddleY - 34;
                }

                paddleX = paddleTargetX; //パドルの現在位置

                if ( missFrames == 0 ) { //ミス中でない場合のみボールを移動
                    //ボール移動
                    if ( this.moveBall() == 0 ) this.moveBall();

                    // accelDelay counts down to 0, and after that acceleration grows by 1 per
                    // frame up to 3.
                    if ( 0 < accelDelay ) accelDelay--;

                    if ( 0 >= accelDelay && acceleration < 3 ) acceleration++;

                    //上昇中は減速、下降中は加速
                    if ( 0 < ballAngle && 180 > ballAngle ) {
                        ballSpeed -= acceleration;
                        if ( ballSpeed < 2 ) {
                            ballAngle = 360 - ballAngle;
                            ballSpeed = 2;
                            acceleration = 0;
                        }
                    }
                    else {
                        // While falling, speed grows up to 5. At the cap, the angle is nudged by
                        // (270-a)/36 with integer truncation: 330 becomes 329 and 200 becomes 201,
                        // while 300 stays the same because -30/36 is 0.
                        ballSpeed += acceleration;
                        if ( 5 < ballSpeed ) {
                            ballSpeed = 5;
                            //真下に近づける
                            if ( 360 > ballAngle && 270 < ballAngle ) {
                                ballAngle = (270-ballAngle)/36 + ballAngle;
                            }
                            else if ( 180 < ballAngle && 270 > ballAngle ) {
                                ballAngle = (270-ballAngle)/36 + ballAngle;
                            }
                        }
                    }
                }

                // Items fall before pickup is tested, so an item landing this frame can be
                // collected in the same frame.
                this.updateFallingItems(); //アイテム移動

                //アイテム取得判定
                if ( itemSlide == 0 ) {
                    if ( paddleTilt == 1 ) {
                        for ( int index = 0; index < 10; ++index ) {
                            if ( itemState[index] == 2 ) { //着地している
                                if ( GameSurfaceView.intersects( new int[]{itemX[index],itemY[index],18,20}, new int[]{paddleX,paddleY,paddleLength,8} ) ) {
                                    itemSlide = 1; //左へ
                                    itemState[index] = 0;
                                }
                            }
                        }
                    }
                    if ( paddleTilt == 2 ) {
                        for ( int index = 0; index < 10; ++index ) {
                            if ( itemState[index] == 2 ) { //着地している
                                if ( GameSurfaceView.intersects( new int[]{itemX[index],itemY[index],18,20}, new int[]{paddleX,paddleY,paddleLength,8} ) ) {
                                    itemSlide = 2; //右へ
                                    itemState[index] = 0;
                                }
                            }
                        }
                    }
                }

                //パドル自動移動
                if ( itemSlide==1 ) {
                    // The slide stops at the left edge (x 1) or at the right limit
                    // 320-paddleLength-2, and input moves work again.
                    paddleTargetX -= 6;
                    if ( paddleTargetX <= 0 ) {
                        paddleTargetX = 1;
                        itemSlide = 0;
                    }
                }
                if ( itemSlide==2 ) {
                    paddleTargetX += 6;
                    if ( paddleTargetX > 320-paddleLength-2 ) {
                        paddleTargetX = 320-paddleLength-2;
                        itemSlide = 0;
                    }
                }

                //ブロック描画
                for ( int row = 0; row < brickRows; ++row ) {
                    for ( int col = 0; col < brickColumns; ++col ) {
                        if ( bricks[row][col] == 1 ) {
                            // Brick positions use the same formula as the collision test in
                            // moveBall, so what is drawn matches what is hit.
                            this.drawBrick( brickTypes[row][col], ((brickLeft)+(brickWidth+3)*col), ((brickTop)+((brickHeight+2)*row)), brickWidth, brickHeight );
                        }
                    }
                }

                //バー描画
                if ( paddleBendFrames < 5 ) { //着弾エフェクト時はぐにゃっとなる
                    if ( paddleTilt==0 ) {
                        paint.setColor(Color.RED); //赤
                        paint.setStrokeWidth(10f);
                        offscreenCanvas.drawLine( paddleX, paddleY+paddleBendFrames, paddleX+(paddleLength), paddleY+paddleBendFrames, paint );
                        paint.setColor(Color.BLUE); //青
                        paint.setStrokeWidth(8f);
                        offscreenCanvas.drawLine( paddleX, paddleY+paddleBendFrames, paddleX+(paddleLength), paddleY+paddleBendFrames, paint );
                    }
                    else if ( paddleTilt==1 ) {
                        paint.setColor(Color.RED); //赤
                        paint.setStrokeWidth(10f);
                        offscreenCanvas.drawLine( paddleX, paddleY+3+paddleBendFrames, paddleX+(paddleLength), paddleY-3+paddleBendFrames, paint );
                        paint.setColor(Color.BLUE); //青
                        paint.setStrokeWidth(8f);
                        offscreenCanvas.drawLine( paddleX, paddleY+3+paddleBendFrames, paddleX+(paddleLength), paddleY-3+paddleBendFrames, paint );
                    }
                    else {
                        paint.setColor(Color.RED); //赤
                        paint.setStrokeWidth(10f);
                        offscreenCanvas.drawLine( paddleX, paddleY-3+paddleBendFrames, paddleX+(paddleLength), paddleY+3+paddleBendFrames, paint );
                        paint.setColor(Color.BLUE); //青
                        paint.setStrokeWidth(8f);
                        offscreenCanvas.drawLine( paddleX, paddleY-3+paddleBendFrames, paddleX+(paddleLength), paddleY+3+paddleBendFrames, paint );
                    }
                }
                else {
                    if ( paddleTilt==0 ) {
                        paint.setColor(Color.RED); //赤
                        paint.setStrokeWidth(10f);
                        offscreenCanvas.drawLine( paddleX, paddleY, paddleX+(paddleLength), paddleY, paint );
                        paint.setColor(Color.BLUE); //青
                        paint.setStrokeWidth(8f);
                        offscreenCanvas.drawLine( paddleX, paddleY, paddleX+(paddleLength), paddleY, paint );
                    }
                    else if ( paddleTilt==1 ) {
                        paint.setColor(Color.RED); //赤
                        paint.setStrokeWidth(10f);
                        offscreenCanvas.drawLine( paddleX, paddleY+3, paddleX+(paddleLength), paddleY-3, paint );
                        paint.setColor(Color.BLUE); //青
                        paint.setStrokeWidth(8f);
                        offscreenCanvas.drawLine( paddleX, paddleY+3, paddleX+(paddleLength), paddleY-3, paint );
                    }
                    else {
                        paint.setColor(Color.RED); //赤
                        paint.setStrokeWidth(10f);
                        offscreenCanvas.drawLine( paddleX, paddleY-3, paddleX+(paddleLength), paddleY+3, paint );
                        paint.setColor(Color.BLUE); //青
                        paint.setStrokeWidth(8f);
                        offscreenCanvas.drawLine( paddleX, paddleY-3, paddleX+(paddleLength), paddleY+3, paint );
                    }
                }
                //タイヤ描画
                this.drawSprite( animCounter%2+9, paddleX-22, paddleY-12 ); //左
                this.drawSprite( animCounter%2+11, paddleX+(paddleLength), paddleY-12 ); //右

                //アイテム描画
                for ( int i = 0; i < 10; ++i ) {
                    if ( itemState[i] != 0 ) {
                        this.drawSprite( 13, itemX[i], itemY[i] );
                    }
                }

                //ミス演出 or ボール描画
                if ( 0 < missFrames ) {
                    this.drawSprite( stage%4+5, (ballX), (ballY+10) );
                    missFrames--;
                    if ( 0 >= missFrames ) { //ミス演出終了
                        missFrames = 0;
                        lives--; //残りサル数
                        if ( 0 >= lives ) gameOver = 1; //ゲームオーバー

                        ballX = paddleX + (paddleLength-15)/2;
                        ballY = paddleY - 34;
                        ballAngle = 0;
                        ballSpeed = 0;
                        ballMoving = 0; //0:静止 1:移動中
                        angleFixCount = 0;
                        hitLevel = 0;
                        accelDelay = 0;
                    }
                }
                else {
                    // The ball sprite depends on height: below y 350 it is a single frame, between
                    // 200 and 350 it alternates two frames, and above 200 it cycles through four.
                    if ( 350 < ballY ) {
                        this.drawSprite( 4, ballX, ballY ); //ボール描画
                    }
                    else if ( 200 < ballY ) this.drawSprite( animCounter%2, ballX, ballY );
                    else this.drawSprite( animCounter%4, ballX, ballY );
                }

                // The level shown is stage+1, so the first stage reads LEVEL: 1.
                int level = stage+1;

                paint.setTextSize(28f);
                paint.setColor(Color.WHITE); //白
                if ( level == 1 && started==0 ) {
                    this.offscreenCanvas.drawText( "HiScore: " + MonkeyBanana.highScore, 19, 29, paint );
                    this.offscreenCanvas.drawText( "HiScore: " + MonkeyBanana.highScore, 21, 29, paint );
                    this.offscreenCanvas.drawText( "HiScore: " + MonkeyBanana.highScore, 19, 31, paint );
                    this.offscreenCanvas.drawText( "HiScore: " + MonkeyBanana.highScore, 21, 31, paint );
                }
                else {
                    this.offscreenCanvas.drawText( " Score: " + score, 19, 29, paint );
                    this.offscreenCanvas.drawText( " Score: " + score, 21, 29, paint );
                    this.offscreenCanvas.drawText( " Score: " + score, 19, 31, paint );
                    this.offscreenCanvas.drawText( " Score: " + score, 21, 31, paint );
                }

                // The level and lives text appears only while the ball waits for launch. The white
                // outline layers are drawn here, and the red layers are drawn after the font size
                // is reset below.
                if ( ballMoving == 0 ) { //発射待ち
                    paint.setTextSize(36f);

                    this.offscreenCanvas.drawText( "LEVEL: " + level, 49, 159, paint );
                    this.offscreenCanvas.drawText( "LEVEL: " + level, 51, 159, paint );
                    this.offscreenCanvas.drawText( "LEVEL: " + level, 49, 161, paint );
                    this.offscreenCanvas.drawText( "LEVEL: " + level, 51, 161, paint );

                    this.offscreenCanvas.drawText( "MONKEY: "+lives, 49, 199, paint );
                    this.offscreenCanvas.drawText( "MONKEY: "+lives, 51, 199, paint );
                    this.offscreenCanvas.drawText( "MONKEY: "+lives, 49, 201, paint );
                    this.offscreenCanvas.drawText( "MONKEY: "+lives, 51, 201, paint );
                }

                paint.setTextSize(28f);
                paint.setColor(Color.RED); //赤
                if ( level == 1 && started==0 ) {
                    this.offscreenCanvas.drawText( "HiScore: " + MonkeyBanana.highScore, 20, 30, paint );
                }
                else {
                    this.offscreenCanvas.drawText( " Score: " + score, 20, 30, paint );
                }

                if ( ballMoving == 0 ) { //発射待ち
                    paint.setTextSize(36f);
                    this.offscreenCanvas.drawText( "LEVEL: " + level, 50, 160, paint );
                    this.offscreenCanvas.drawText( "MONKEY: "+lives, 50, 200, paint );
                }

                if ( 0 < oneUpCounter ) { //機数追加表示
                    oneUpCounter--;
                    paint.setTextSize(32f);
                    paint.setColor(Color.WHITE); //白
                    this.offscreenCanvas.drawText( "1UP", 159, (oneUpCounter<<3)-80-1, paint );
                    this.offscreenCanvas.drawText( "1UP", 161, (oneUpCounter<<3)-80-1, paint );
                    this.offscreenCanvas.drawText( "1UP", 159, (oneUpCounter<<3)-80+1, paint );
                    this.offscreenCanvas.drawText( "1UP", 161, (oneUpCounter<<3)-80+1, paint );
                    paint.setColor(Color.RED); //赤
                    this.offscreenCanvas.drawText( "1UP", 160, (oneUpCounter<<3)-80, paint );
                }

                //ステージ終了判定
                int number = 0;
                for ( int row = 0; row < brickRows; ++row ) {
                    for ( int col = 0; col < brickColumns; ++col ) {
                        if ( bricks[row][col] == 1 ) number++;
                    }
                }

                //全ブロックを破壊したのでステージクリア
                if ( number == 0 ) {
                    // stage is incremented before the check, so clearing stages 3, 7, 11 and 15
                    // (index values) starts a bonus stage with the monkeys reset to their
                    // diagonal.
                    stage++;
                    combo = 0;
                    if ( stage%4 == 0 ) {
                        bonus = 0;
                        bonusPhase = 1; //ボーナスステージ開始
                        droppedMonkeys = 0;
                        loopCount++;

                        for ( int i = 0; i < 10; ++i ) { //サル配置
                            monkeyX[i] = i*30+10;
                            monkeyY[i] = i*30+30;
                            monkeyState[i] = 1; //移動中
                        }
                    }

                    // Keeps stage within the 17-entry tables by reusing the last stage's settings.
                    if ( stage > 15 ) stage = 16; //最終ステージの設定を使い続ける
                    brickColumns = columnTable[stage];
                    brickRows = rowTable[stage];
                    paddleLength = paddleLengthTable[stage];

                    // The paddle and ball are reset as in initGame, while score, lives and
                    // loopCount carry over.
                    paddleStopFrames = 0;
                    final int left = (320-paddleLength)/2;
                    paddlePrevX = left;
                    paddleX = left;
                    paddleTargetX = left;
                    paddleY = 456;
                    paddleTilt = 0;
                    paddleBendFrames = 0;
                    ballX = paddleX + (paddleLength-15)/2;
                    ballY = paddleY - 34;
                    ballAngle = 0;
                    ballSpeed = 0;
                    ballMoving = 0;
                    angleFixCount = 0;
                    acceleration = 0;
                    accelDelay = 0;
                    hitLevel = 0;

                    //ブロックの初期化
                    brickWidth = 318/brickColumns - 3;
                    brickHeight = brickWidth*40/56;
                    brickLeft = ((320) - (brickWidth+3) * brickColumns) / 2 + 1;
                    brickTop = 30;
                    acceleration = 0;
                    accelDelay = 0;
                    for ( int row = 0; row < 20; ++row ) {
                        for ( int col = 0; col < 32; ++col ) {
                            bricks[row][col] = 0;
                            brickTypes[row][col] = 0;
                        }
                    }

                    // The range of brick types widens with stage: stages 1-3 draw 0..8 (no items),
                    // 4-7 draw 0..9, 8-11 draw 0..10 and 12 onward draw 0..11. Types above 8 carry
                    // items and use bitmaps 9-11.
                    if ( stage < 4 ) {
                        for ( int row = 0; row < brickRows; ++row ) {
                            for ( int col = 0; col < brickColumns; ++col ) {
                                bricks[row][col] = 1;
                                brickTypes[row][col] = randomRange( 0, 8 );
                            }
                        }
                    }
                    else if ( stage < 8 ) {
                        for ( int row = 0; row < brickRows; ++row ) {
                            for ( int col = 0; col < brickColumns; ++col ) {
                                bricks[row][col] = 1;
                                brickTypes[row][col] = randomRange( 0, 9 );
                            }
                        }
                    }
                    else if ( stage < 12 ) {
                        for ( int row = 0; row < brickRows; ++row ) {
                            for ( int col = 0; col < brickColumns; ++col ) {
                                bricks[row][col] = 1;
                                brickTypes[row][col] = randomRange( 0, 10 );
                            }
                        }
                    }
                    else {
                        for ( int row = 0; row < brickRows; ++row ) {
                            for ( int col = 0; col < brickColumns; ++col ) {
                                bricks[row][col] = 1;
                                brickTypes[row][col] = randomRange( 0, 11 );
                            }
                        }
                    }

                    //アイテム初期化
                    for ( number = 0; number < 10; ++number ) {
                        itemX[number] = 0;
                        itemY[number] = 0;
                        itemState[number] = 0; //0:消滅 1:落下中 2:着地
                    }
                    itemSlide = 0;
                }
            }

            //エフェクト描画
            this.drawEffects();

            // Marks that the offscreen bitmap holds a new frame for the copy below.
            frameReady = 1;
        }
        else {
            // Not yet time for a frame: a 10 ms sleep keeps the loop from spinning, and an
            // interrupt is ignored.
            try {
                //次フレームまで待つ
                Thread.sleep(10);
            }
            catch( Exception e ) {
                //例外発生
            }
        }

        //オフスクリーンを画面へ転送
        if ( frameReady == 1 ) {
            // Copies the offscreen bitmap to the surface with its size scaled to
            // (int)(scale*100)*320/100 by (int)(scale*100)*480/100 and placed at the centring
            // offsets. For example, scale 2.25 gives 720x1080. lockCanvas returns null when the
            // surface is unavailable, and exceptions here are swallowed, so the frame is dropped.
            try {
                synchronized ( holder ) {
                    final Canvas canvas = holder.lockCanvas();
                    if ( canvas != null ) {
                        canvas.drawColor(Color.BLACK);
                        final Rect src = new Rect( 0, 0, 320, 480 );
                        final Rect dst = new Rect( offsetX, offsetY, offsetX+(int)(100*scale)*320/100, offsetY+(int)(100*scale)*480/100 );
                        canvas.drawBitmap(offscreen, src, dst, null);
                    }
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            catch( Exception e ) {
                //例外発生
            }
            frameReady = 0;
        }
    }

    /**
     * ボールの移動と衝突判定
     * @return 跳ね返りが発生したら1
     */
    private int moveBall() {
        // Moves the ball one step and resolves collisions with the walls, bricks and paddle, in
        // that order. It returns 1 if any of them bounced the ball. The brick and paddle checks
        // run even when the ball is not moving.
        int bounced; //跳ね返りが発生したか(0:no 1:yes)
        if ( ballMoving != 0 ) { //ボール移動
            //移動量・移動角度計算
            final int speed = ballSpeed;
            final int angle = ballAngle % 360;
            // The index equals the angle because fullTurn is 360. The switch below folds the angle
            // into 0..90 and picks the signs for each quarter, with y negative meaning up.
            int index = fullTurn*angle/360; //テーブル参照位置
            int speedY;
            int speedX;

            //各角度範囲の符号とテーブル参照位置
            switch ( angle*4/360 ) {
                // Angles 0..89 move right and up, using index = angle.
                case 0:
                    speedY = -speed;
                    speedX = speed;
                    break;
                // Angles 90..179 use index 180-angle, and both steps are negative (left and up).
                // For example, angle 120 at speed 10 uses index 60, giving roughly dx -5 and dy
                // -8.
                case 1:
                    speedY = -speed;
                    index = halfTurn - index;
                    speedX = speedY;
                    break;
                // Angles 180..269 use index angle-180, moving left and down.
                case 2:
                    speedX = -speed;
                    index -= halfTurn;
                    speedY = speed;
                    break;
                // Angles 270..359 use index 360-angle, moving right and down.
                default:
                    index = fullTurn - index;
                    speedY = speed;
                    speedX = speed;
                    break;
            }
            //参照位置補正
            if ( index < 0 ) index = 0;

            //実際の移動量(sin・cosは値を10000倍しているのでここで割る)
            ballDelta = new int[]{ speedX*cosTable[index]/10000, sinTable[index]*speedY/10000 };

            //移動先を求める
            final int startx = ballX;
            final int starty = ballY;
            final int endx = ballX+ballDelta[0];
            final int endy = ballY+ballDelta[1];

            int[] hit;
            // Clips the step against the ball's field: top-left x from 0 to 304 and y from 0 to
            // 446. It tests the right, top, left and bottom walls in that order, finding the
            // crossing by linear interpolation and taking the first that lies on the wall; the +1
            // in each divisor avoids division by zero when the step has no extent on that axis.
            findHit: {
                //右側の面と始点から終点の直線の交点を求める
                if ( 304 <= endx ) {
                    // Example: from (300,100) to (308,90), y = 4*(-1000)/801+100 = 96, so the ball
                    // stops at (304,96) with code 1.
                    final int calc_y = (304-startx)*((endy-starty)*100)/((endx-startx)*100+1)+starty;
                    if ( 0 < calc_y && 446 > calc_y ) {
                        hit = new int[]{304,calc_y,1};
                        break findHit;
                    }
                    if ( calc_y == 0 ) {
                        hit = new int[]{304,calc_y,5};
                        break findHit;
                    }
                    if ( 446 == calc_y ) {
                        hit = new int[]{304,calc_y,8};
                        break findHit;
                    }
                }
                //上側の面と始点から終点の直線の交点を求める
                if ( endy <= 0 ) {
                    final int calc_x = (0-starty)*((endx-startx)*100)/((endy-starty)*100+1)+startx;
                    if ( 0 < calc_x && 304 > calc_x ) {
                        hit = new int[]{calc_x,0,2};
                        break findHit;
                    }
                    if ( calc_x == 0 ) {
                        hit = new int[]{calc_x,0,6};
                        break findHit;
                    }
                    if ( 304 == calc_x ) {
                        hit = new int[]{calc_x,0,5};
                        break findHit;
                    }
                }
                //左側の面と始点から終点の直線の交点を求める
                if ( endx <= 0 ) {
                    final int calc_y = (0-startx)*((endy-starty)*100)/((endx-startx)*100+1)+starty;
                    if ( 0 < calc_y && 446 > calc_y ) {
                        hit = new int[]{0,calc_y,3};
                        break findHit;
                    }
                    if ( calc_y == 0 ) {
                        hit = new int[]{0,calc_y,6};
                        break findHit;
                    }
                    if ( 446 == calc_y ) {
                        hit = new int[]{0,calc_y,7};
                        break findHit;
                    }
                }
                //下側の面と始点から終点の直線の交点を求める
                if ( 446 <= endy ) {
                    final int calc_x = (446-starty)*((endx-startx)*100)/((endy-starty)*100+1)+startx;
                    if ( 0 < calc_x && 304 > calc_x ) {
                        hit = new int[]{calc_x,446,4};
                    }
                    else if ( calc_x == 0 ) {
                        hit = new int[]{calc_x,446,7};
                    }
                    else if ( 304 == calc_x ) {
                        hit = new int[]{calc_x,446,8};
                    }
                    else {
                        // A bottom crossing outside 0..304 leaves the ball at its unclipped end
                        // point with code 0.
                        hit = new int[]{endx,endy,0};
                    }
                }
                else {
                    //どの面にも当たらない
                    hit = new int[]{endx,endy,0};
                }
            }

            // The ball is placed at the clipped point or the end point, and its angle then changes
            // according to the code.
            ballHit = hit;
            ballX = hit[0]; //ボール位置(x)
            ballY = ballHit[1]; //ボール位置(y)
            //当たった面に応じてボール角度を補正
            if ( ballHit[2] == 1 ) { //右の面
                ballAngle = reflect( ballAngle, 0 );
            }
            else if ( ballHit[2] == 2 ) { //上の面
                ballAngle = reflect( ballAngle, 1 );
            }
            else if ( ballHit[2] == 3 ) { //左の面
                ballAngle = reflect( ballAngle, 2 );
            }
            else if ( ballHit[2] != 4 && ballHit[2] != 7 && ballHit[2] != 8 ) {
                if ( ballHit[2] == 5 ) {
                    ballAngle = 225;
                }
                else if ( ballHit[2] == 6 ) {
                    ballAngle = 315;
                }
            }
            else { //下に落ちた
                // Codes 4, 7 and 8 mean the bottom was reached: a 40-frame miss starts, and
                // updateFrame stops moving the ball until it ends.
                missFrames = 40;
                playSound( 1 ); //ミス音
            }

            //必要なら角度補正
            if ( ballHit[2] != 0 ) {
                // Bounces leaving the angle more than 20 degrees from a diagonal band add 1 to the
                // counter, and near-horizontal ones add 1 more. For example, angle 10 adds 2 per
                // bounce, so the second such bounce pushes the counter past 2 and rotates the
                // angle by 15..35 degrees.
                int rest = ballAngle % 90;
                if ( 20 <= rest && rest <= 70 ) {
                    angleFixCount = 0;
                }
                else angleFixCount++;

                rest = ballAngle % 180;
                if ( rest < 20 || rest > 160 ) angleFixCount++;

                if ( 2 < angleFixCount ) ballAngle = (ballAngle + (randomRange(15,35)))%360;

                // Clearing accelDelay lets acceleration resume at once after any wall bounce.
                accelDelay = 0;
                bounced = 1;
            }
            else {
                bounced = 0;
            }
        }
        else {
            bounced = 0;
        }

        // Row and column of the last brick hit in scan order, used below for the deflection.
        // hitRow stays -1 when no brick is hit.
        int hitRow = -1;
        int hitCol = 0;
        // Tests the ball's 15x33 box at its new position against every remaining brick with the
        // same layout formula used for drawing. Every brick touched is removed and scored, so one
        // step can break several.
        for ( int row = 0; row < brickRows; ++row ) { //縦に並べるbrickの数loop
            columns:
            for ( int col = 0; col < brickColumns; ++col ) { //横に並べるbrickの数loop
                //ボールがブロックにあたった
                if ( bricks[row][col] == 1 && GameSurfaceView.intersects(
                        new int[]{ballX,ballY,15,33},
                        new int[]{((brickLeft)+(brickWidth+3)*col),((brickTop)+(brickHeight+2)*row),brickWidth,brickHeight}
                ) ) {
                    bricks[row][col] = 0;	//ブロックを消す
                    combo++; //連鎖数
                    score += (combo*10);
                    if ( 999999999 < score ) score = 999999999; //最大表示数
                    playSound( 0 ); //衝突音

                    // The extra life is given at most once per game, after the score first passes
                    // 5000.
                    if ( extraLifeGiven == 0 && 5000 < score ) {
                        lives++; //残りサル数
                        extraLifeGiven = 1; //フラグオン
                        oneUpCounter = 30; //表示カウンタセット
                    }

                    //アイテムを発生
                    if ( brickTypes[row][col] > 8 ) {
                        for ( int index = 0; index < 10; ++index ) {
                            if ( itemState[index] == 0 ) {
                                itemX[index] = ((brickLeft)+(brickWidth+3)*col)+(brickWidth/8);
                                itemY[index] = ((brickTop)+(brickHeight+2)*row)+(brickHeight/8);
                                itemState[index] = 1; //落下中
                                hitRow = row;
                                hitCol = col;
                                continue columns;
                            }
                        }
                    }
                    hitRow = row;
                    hitCol = col;
                }
            }
        }

        // The ball bounces away along the line from the centre of the last brick hit to the ball's
        // centre (ballX+7, ballY+16). The angle is found by scanning tanTable for the first degree
        // whose tan exceeds |dy/dx| or |dx/dy| scaled by 10000, then offsetting into the right
        // quarter; a failed scan gives the quarter's upper edge.
        if ( hitRow != -1 ) {
            //ブロック中心位置取得
            final int point_x = ((brickLeft)+(hitCol*(brickWidth+3))+(brickWidth/2));
            final int point_y = (hitRow*(brickHeight+2)+(brickTop)+(brickHeight/2));
            //ボール中心位置
            final int center_x = ballX+7;
            final int center_y = ballY+16;
            final int dx = center_x-point_x;
            final int dy = center_y-point_y;

            //ブロック中心からボール中心への角度をtanテーブルから求める
            int newAngle;
            angleFound: {
                if ( dx == 0 ) { //垂直
                    if ( dy == 0 ) newAngle = -1;
                    else if ( dy < 0 ) newAngle = 90;
                    else newAngle = 270;
                }
                else if ( dy != 0 ) {
                    if ( dx > 0 ) {
                        if ( dy < 0 ) {
                            // Ball above and to the right: the angle is the first degree whose tan
                            // exceeds |dy|/dx. For example, dx 10 and dy -10 give a ratio of
                            // 10000, and an angle near 45.
                            final int ratio = -dy*10000/dx;
                            for ( newAngle = 0; newAngle < 90; ++newAngle ) {
                                if ( tanTable[newAngle] > ratio ) break angleFound;
                            }
                            newAngle = 90;
                        }
                        else {
                            // Ball below and to the right: the angle is 270 plus atan(dx/dy), so a
                            // ball almost straight below gets an angle near 270, pointing down.
                            final int ratio = dx*10000/dy;
                            for ( newAngle = 0; newAngle < 90; ++newAngle ) {
                                if ( tanTable[newAngle] > ratio ) {
                                    newAngle += 270;
                                    break angleFound;
                                }
                            }
                            newAngle = 360;
                        }
                    }
                    else if ( dy < 0 ) {
                        // Ball above and to the left: the angle is 90 plus atan(|dx|/|dy|), which
                        // is near 90 when the ball is almost straight above.
                        final int ratio = -dx*10000/-dy;
                        for ( newAngle = 0; newAngle < 90; ++newAngle ) {
                            if ( tanTable[newAngle] > ratio ) {
                                newAngle += 90;
                                break angleFound;
                            }
                        }
                        newAngle = 180;
                    }
                    else {
                        // Ball below and to the left: the angle is 180 plus atan(dy/|dx|), which
                        // is near 180 when the ball is almost level.
                        final int ratio = dy*10000/-dx;
                        for ( newAngle = 0; newAngle < 90; ++newAngle ) {
                            if ( tanTable[newAngle] > ratio ) {
                                newAngle += 180;
                                break angleFound;
                            }
                        }
                        newAngle = 270;
                    }
                }
                else if ( dx > 0 ) { //水平
                    newAngle = 0;
                }
                else {
                    newAngle = 180;
                }
            }
            ballAngle = newAngle;

            //必要なら角度補正
            int rest = newAngle % 90;
            if ( 20 <= rest && rest <= 70 ) angleFixCount = 0;
            else angleFixCount++;

            rest = ballAngle % 180;
            if ( rest < 20 || rest > 160 ) angleFixCount++;

            if ( 2 < angleFixCount ) ballAngle = (ballAngle + (randomRange( 15, 35 )))%360;

            accelDelay = 0;
            bounced = 1;
        }

        // Normalizes angles such as the fallback 360 back into 0..359 before the paddle test.
        ballAngle %= 360;

        //パドルとの衝突判定
        if ( (ballX > paddleX-7)
                && (ballX < paddleX+paddleLength-7) ) {
            if ( paddleTilt == 0 ) {
                // The top band is an 8 px window just below the resting height paddleY-34. A ball
                // resting at exactly that height is outside it, because the comparison is strict.
                if ( (ballY > paddleY-34)
                        && (ballY < paddleY-34+8) ) {
                    combo = 0; //連鎖リセット
                    if ( ballMoving == 1 ) playSound( 2 ); //反射音
                    ballAngle = reflect( ballAngle, 3 );
                    // Hits past the paddle's ends are skewed by 5..15 degrees: past the left end
                    // the angle rises (more leftward), and past the right end it falls (more
                    // rightward).
                    if ( ballX < paddleX ) ballAngle = (ballAngle+360+(randomRange(5,15)))%360;
                    else if ( ballX > paddleX+paddleLength-15 ) ballAngle = (ballAngle+360-(randomRange(5,15)))%360;
                    ballY = paddleY - 34;
                    paddleBendFrames = 5;
                    acceleration = 0;
                    // Each hit raises hitLevel up to 20 and sets speed to hitLevel+10 and
                    // accelDelay to hitLevel*2+5. For example, the first hit gives speed 11 and a
                    // delay of 7 frames. The angle is then clamped to 50..130 so the ball leaves
                    // fairly steeply.
                    hitLevel++;
                    if ( 20 < hitLevel ) hitLevel = 20;
                    accelDelay = (hitLevel<<1) + 5;
                    ballSpeed = hitLevel + 10;
                    if ( 50 > ballAngle ) ballAngle = 50;
                    else if ( 130 < ballAngle ) ballAngle = 130;
                    bounced = 1;
                }
                else if ( (ballY > paddleY-34)
                        && (ballY < paddleY-34+30) ) { //パドルの横に当たった
                    if ( ballX < paddleX+paddleLength/2-7 ) {
                        ballX = (paddleX-15);
                        ballAngle = 240;
                    }
                    else {
                        ballX = (paddleX+(paddleLength-15)+3);
                        ballAngle = 300;
                    }
                    bounced = 1;
                }
            }
            else if ( paddleTilt == 1 ) {
                // The tilted surface height under the ball runs from paddleY+3 at the left to
                // paddleY-3 at the right. For example, with length 50 and ballX = paddleX+18, the
                // offset is 25*6/50 = 3, giving paddleY.
                int cal_y = paddleY+3-(ballX-(paddleX-7))*6/paddleLength;
                if ( (ballY > (cal_y-34))
                        && (ballY < (cal_y-34+8)) ) {
                    combo = 0; //連鎖リセット
                    if ( ballMoving == 1 ) playSound( 2 ); //反射音
                    // A steep drop off a paddle tilted by a left move is turned 15 degrees further
                    // left, and the result is clamped to 45..130.
                    if ( ballAngle > 225 && ballAngle < 315 ) {
                        ballAngle = (reflect( ballAngle, 3 )+15)%360;
                    }
                    else ballAngle = reflect( ballAngle, 3 );
                    if ( ballX < paddleX ) ballAngle = (ballAngle+360+(randomRange(5,15)))%360;
                    else if ( ballX > paddleX+paddleLength-15 ) ballAngle = (ballAngle+360-(randomRange(5,15)))%360;
                    // Snaps the ball onto the slope so it sits above the surface at its current x.
                    ballY = (paddleY - 34)+(3 - (ballX-paddleX)*6/(paddleLength-15));
                    paddleBendFrames = 5;
                    acceleration = 0;
                    hitLevel++;
                    if ( 20 < hitLevel ) hitLevel = 20;
                    accelDelay = (hitLevel<<1) + 5;
                    ballSpeed = hitLevel + 10;
                    if ( 45 > ballAngle ) ballAngle = 45;
                    else if ( 130 < ballAngle ) ballAngle = 130;
                    bounced = 1;
                }
                else if ( ballY > cal_y-34 ) {
                    cal_y -= 34;
                    if ( ballY < cal_y+30 ) { //パドルの横に当たった
                        if ( ballX < paddleX+paddleLength/2-7 ) {
                            ballX = (paddleX-15);
                            ballAngle = 240;
                        }
                        else {
                            ballX = (paddleX+(paddleLength-15)+3);
                            ballAngle = 300;
                        }
                        bounced = 1;
                    }
                }
            }
            else {
                // The mirror image: the surface runs from paddleY-3 at the left to paddleY+3 at
                // the right.
                int cal_y = paddleY-3+(ballX-(paddleX-7))*6/paddleLength;
                if ( (ballY > cal_y-34)
                        && (ballY < cal_y-34+8) ) {
                    combo = 0; //連鎖リセット
                    if ( ballMoving == 1 ) playSound( 2 ); //反射音
                    // Adding 345 modulo 360 turns a steep drop 15 degrees to the right, and the
                    // clamp here is 50..135.
                    if ( ballAngle > 225 && ballAngle < 315 ) {
                        ballAngle = (reflect( ballAngle, 3 )+345)%360;
                    }
                    else ballAngle = reflect( ballAngle, 3 );
                    if ( ballX < paddleX ) ballAngle = (ballAngle+360+(randomRange(5,15)))%360;
                    else if ( ballX > paddleX+paddleLength-15 ) ballAngle = (ballAngle+360-(randomRange(5,15)))%360;
                    ballY = (paddleY - 34)+(3 - (paddleLength-15-(ballX-paddleX))*6/(paddleLength-15));
                    paddleBendFrames = 5;
                    acceleration = 0;
                    hitLevel++;
                    if ( 20 < hitLevel ) hitLevel = 20;
                    accelDelay = (hitLevel<<1) + 5;
                    ballSpeed = hitLevel + 10;
                    if ( 50 > ballAngle ) ballAngle = 50;
                    else if ( 135 < ballAngle ) ballAngle = 135;
                    bounced = 1;
                }
                else if ( ballY > cal_y-34 ) {
                    cal_y -= 34;
                    if ( ballY < cal_y+30 ) { //パドルの横に当たった
                        if ( ballX < paddleX+paddleLength/2-7 ) {
                            ballX = (paddleX-15);
                            ballAngle = 240;
                        }
                        else {
                            ballX = (paddleX+(paddleLength-15)+3);
                            ballAngle = 300;
                        }
                        bounced = 1;
                    }
                }
            }
        }

        return bounced;
    }

    /**
     * アイテム移動
     */
    private void updateFallingItems() {
        // Falling items drop 2 px per frame with a random sideways jitter of -3..+3 and are kept
        // inside x 2..300. Once below paddleY they land (state 2) and wait there to be picked up.
        for ( int index = 0; index < 10; ++index ) {
            if ( itemState[index] == 1 ) { //落下中
                //座標更新
                itemY[index] += 2; //Y座標更新
                itemX[index] += -3+randomRange(0,6); //X座標更新

                if ( itemX[index] < 2 ) itemX[index] = 2;
                if ( itemX[index] > (320-18) ) itemX[index] = 320-20;

                //パドルの高さまで達した
                if ( itemY[index] > paddleY ) itemState[index] = 2;
            }
        }
    }

    /**
     * 三角関数テーブルの初期化
     */
    private static void initTables() {
        // Fills the tables one degree at a time with integer steps: sin grows by cos*10/574, and
        // then cos shrinks by the new sin*10/574. The values therefore carry rounding drift and
        // are not exact. run() must call this before any ball movement, because it also sets
        // halfTurn and fullTurn.
        int index = 0;
        halfTurn = 180;
        fullTurn = 360;

        int cos = 10000;
        int sin = 0;
        for ( index = 0; index < 91; ++index ) {
            //sin(i)
            sinTable[index] = sin;
            // sin is stored before it is stepped, so each index gets the value computed on the
            // previous pass, starting from sin 0 and cos 10000.
            sin = sin + ((10*cos)/574);
            //cos(i)
            cosTable[index] = cos;
            cos = (cos-((10*sin)/574));
            //tan(i)
            if ( (cosTable[index]) == 0 ) tanTable[index] = 100000000;
            else tanTable[index] = (sinTable[index]*10000)/cosTable[index];
        }
    }

    @Override
    /**
     * キーダウンイベント の処理
     * @param keyCode キー番号
     * @param event イベント
     * @return 処理を途中で終らせる場合true
     */
    public final boolean onKeyDown( final int keyCode, final KeyEvent event ) {
        //キーを保存
        this.pressedKey = keyCode;
        // Only stores the key; run() reads it on its next pass, acts on it, and resets it to -999.
        return super.onKeyDown( keyCode, event );
    }

    @Override
    /**
     * キーアップイベント の処理
     * @param keyCode キー番号
     * @param event イベント
     * @return 処理を途中で終らせる場合true
     */
    public final boolean onKeyUp( final int keyCode, final KeyEvent event ) {
        //キーを開放
        this.pressedKey = -1;
        // Writing -1 leaves no key pending, and run() overwrites it with -999 on its next pass
        // anyway.
        return super.onKeyUp( keyCode, event );
    }

    /**
     * タッチイベントの処理(タッチ判定)
     * @param event イベント
     * @return 処理を途中で終らせる場合true
     */
    @Override
    public final boolean onTouchEvent( final MotionEvent event ) {
        //タッチX座標とY座標取得
        this.touchX = (int)event.getX();
        // These are raw screen pixels; run() converts x into logical coordinates using offsetX and
        // scale.
        this.touchY = (int)event.getY();

        //MotionEventのactionを保存
        this.touchAction = event.getAction();

        // Returning true consumes the gesture, so the view keeps receiving the MOVE and UP events
        // after DOWN.
        return true;
    }

    @Override
    public final void run() {

        // Each pass processes input and then updates a frame. Until initialized is set, a pass
        // loads resources and resets the game instead.
        while( thread != null && ! MonkeyBanana.stopped ) {

            // 初期化が完了
            if ( initialized != 0 ) {

                // Takes a snapshot of the touch fields, which the UI thread writes while this
                // thread reads them.
                int event = this.touchAction;
                int x = this.touchX;
                int offset = 0;
                // Maps screen x to logical x. For example, with scale 2.25 and offsetX 0, a touch
                // at 450 gives 450*100/225 = 200.
                if ( scale == 1 ) offset = x-offsetX;
                else offset = (x-offsetX)*100/((int)(scale*100));

                // Device tilt takes priority over touch, because the touch branch runs only in the
                // final else. Unlike touch, tilt moves the paddle even before launch.
                if ( MonkeyBanana.accelerometer[0] > 2 ) { //パドルを左へ
                    if ( itemSlide == 0 ) {
                        paddleStopFrames = 1;
                        paddleTilt = 1;
                        paddleTargetX -= 6;
                        if ( paddleTargetX <= 0 ) paddleTargetX = 1;
                        // Shows the left-arrow effect for 5 frames at the left edge and cancels
                        // the other arrows.
                        effectFrames[0] = 0; effectFrames[3] = 0; effectFrames[2] = 5; effectX[2] = 0; effectY[2] = 240;
                    }
                }
                else if ( MonkeyBanana.accelerometer[0] < -2 ) { //パドルを右へ
                    if ( itemSlide == 0 ) {
                        paddleStopFrames = 1;
                        paddleTilt = 2;
                        paddleTargetX += 6;
                        // In bonus phases the right limit is 268, which is 320-50-2, matching the
                        // fixed 50 px catch width.
                        if ( bonusPhase != 0 ) {
                            if ( paddleTargetX > 268 ) paddleTargetX = 268;
                        }
                        else {
                            if ( paddleTargetX > 320-paddleLength-2 ) paddleTargetX = 320-paddleLength-2;
                        }
                        effectFrames[0] = 0; effectFrames[2] = 0; effectFrames[3] = 5; effectX[3] = 250; effectY[3] = 240;
                    }
                }
                else if ( MonkeyBanana.accelerometer[1] < -2 ) { //ボール発射
                    // Launch: the ball starts at speed 10 with a 5-frame acceleration delay, going
                    // straight up (90) on a flat paddle, or at 120 or 60 after a move left or
                    // right. If gameOver is 1, the input restarts the game instead.
                    if ( gameOver == 1 ) {	//ゲームを最初からスタート
                        this.initGame();
                    }
                    else {
                        if ( ballMoving == 0 && bonusPhase == 0 ) {
                            ballMoving = 1; //ボール移動開始
                            started = 1; //始めてか否か
                            playSound( 2 ); //反射音
                            effectFrames[0] = 5; effectFrames[2] = 0; effectFrames[3] = 0; effectX[0] = 125; effectY[0] = 240;
                            ballSpeed = 10;
                            acceleration = 0;
                            accelDelay = 5;
                            hitLevel = 0;
                            if ( paddleTilt == 0 ) {
                                ballAngle = 90; //ボール移動角度
                            }
                            else if ( paddleTilt == 1 ) {
                                ballAngle = 90+30;
                            }
                            else {
                                ballAngle = 90-30;
                            }
                        }
                    }
                }
                else {
                    // touchAction stays set until the next event, so a held touch moves the paddle
                    // 6 px on every loop pass. There is a 5 px dead zone around paddleTargetX. Moves
                    // happen only while the ball flies or during a bonus stage.
                    if ( event == MotionEvent.ACTION_DOWN || event == MotionEvent.ACTION_MOVE ) {
                        touching = 1;
                        if ( paddleTargetX-5 > offset ) { //左をタッチ
                            if ( (ballMoving == 1 || bonusPhase != 0) && itemSlide == 0 ) {
                                paddleStopFrames = 1;
                                paddleTilt = 1;
                                paddleTargetX -= 6;
                                if ( paddleTargetX <= 0 ) paddleTargetX = 1;
                                effectFrames[0] = 0; effectFrames[3] = 0; effectFrames[2] = 5; effectX[2] = 0; effectY[2] = 240;
                            }
                        }
                        else if ( paddleTargetX+5 < offset && (ballMoving == 1 || bonusPhase != 0) && itemSlide == 0 ) { //右をタッチ
                            paddleStopFrames = 1;
                            paddleTilt = 2;
                            paddleTargetX += 6;
                            if ( bonusPhase != 0 ) {
                                if ( paddleTargetX > 268 ) paddleTargetX = 268;
                            }
                            else {
                                if ( paddleTargetX > 320-paddleLength-2 ) paddleTargetX = 320-paddleLength-2;
                            }
                            effectFrames[0] = 0; effectFrames[2] = 0; effectFrames[3] = 5; effectX[3] = 250; effectY[3] = 240;
                        }
                    }

                    // Launch or restart happens on ACTION_UP. touchAction stays ACTION_UP afterwards,
                    // and the touching flag limits it to once per press.
                    if ( event == MotionEvent.ACTION_UP ) {
                        if ( touching == 1 ) {
                            //ゲームを最初からスタート
                            if ( gameOver == 1 ) {
                                this.initGame();
                            }
                            else {
                                if ( ballMoving == 0 && bonusPhase == 0 ) {
                                    ballMoving = 1; //ボール移動開始
                                    started = 1; //始めてか否か
                                    playSound( 2 ); //反射音
                                    effectFrames[0] = 5; effectFrames[2] = 0; effectFrames[3] = 0; effectX[0] = 125; effectY[0] = 240;
                                    ballSpeed = 10;
                                    acceleration = 0;
                                    accelDelay = 5;
                                    hitLevel = 0;
                                    if ( paddleTilt == 0 ) {
                                        ballAngle = 90; //ボール移動角度
                                    }
                                    else if ( paddleTilt == 1 ) {
                                        ballAngle = 90+30;
                                    }
                                    else {
                                        ballAngle = 90-30;
                                    }
                                }
                            }
                        }
                        touching = 0;
                        touchCounter = 0;
                    }
                }

                // Keys are handled after touch or tilt in the same pass, so a key move can add to
                // a touch move in one pass.
                event = this.pressedKey;
                // pressedKey is cleared every pass, so each key event moves the paddle once.
                if ( event == KeyEvent.KEYCODE_DPAD_LEFT ) { //左
                    if ( itemSlide == 0 ) {
                        paddleStopFrames = 1;
                        paddleTilt = 1;
                        paddleTargetX -= 6;
                        if ( paddleTargetX <= 0 ) paddleTargetX = 1;
                        effectFrames[0] = 0; effectFrames[3] = 0; effectFrames[2] = 5; effectX[2] = 0; effectY[2] = 240;
                    }
                }
                else if ( event == KeyEvent.KEYCODE_DPAD_RIGHT ) { //右
                    if ( itemSlide == 0 ) {
                        paddleStopFrames = 1;
                        paddleTilt = 2;
                        paddleTargetX += 6;
                        if ( bonusPhase != 0 ) {
                            if ( paddleTargetX > 268 ) paddleTargetX = 268;
                        }
                        else {
                            if ( paddleTargetX > 320-paddleLength-2 ) paddleTargetX = 320-paddleLength-2;
                        }
                        effectFrames[0] = 0; effectFrames[2] = 0; effectFrames[3] = 5; effectX[3] = 250; effectY[3] = 240;
                    }
                }
                else if ( event == KeyEvent.KEYCODE_DPAD_CENTER || event == KeyEvent.KEYCODE_DPAD_DOWN ) {	//中ボタン or 下
                    if ( gameOver == 1 ) {	//ゲームを最初からスタート
                        this.initGame();
                    }
                    else {
                        if ( ballMoving == 0 && bonusPhase == 0 ) {
                            ballMoving = 1; //ボール移動開始
                            started = 1; //始めてか否か
                            playSound( 2 ); //反射音
                            effectFrames[0] = 5; effectFrames[2] = 0; effectFrames[3] = 0; effectX[0] = 125; effectY[0] = 240;
                            ballSpeed = 10;
                            acceleration = 0;
                            accelDelay = 5;
                            hitLevel = 0;
                            if ( paddleTilt == 0 ) {
                                ballAngle = 90; //ボール移動角度
                            }
                            else if ( paddleTilt == 1 ) {
                                ballAngle = 90+30;
                            }
                            else {
                                ballAngle = 90-30;
                            }
                        }
                    }
                }
                // Clearing the key here means the next pass sees a new key only after another
                // onKeyDown.
                this.pressedKey = -999;

                //画面更新フラグの判定
                if ( ! MonkeyBanana.paused ) {
                    // The flag brackets the frame so that surfaceDestroyed waits for it to finish
                    // before joining.
                    this.drawing = 1;
                    this.updateFrame(); //画面更新
                    this.drawing = 0;
                }
            }
            else {

                // drawing stays 1 through loading so surfaceDestroyed waits for it, and stale
                // input is discarded so it cannot act on the first frame.
                this.drawing = 1; //終了時に描画スレッドの終了待ちのためフラグ
                this.pressedKey = -999;
                this.touchAction = -999;
                touching = 0;
                touchCounter = 0;
                {
                    // The offscreen bitmap is created only if none exists yet. Its canvas is the
                    // target for all the draw helpers, which run only after this branch sets
                    // initialized.
                    if ( offscreen == null ) {
                        //オフスクリーン作成
                        offscreen = Bitmap.createBitmap( 320, 480, Bitmap.Config.RGB_565 );
                        offscreenCanvas = new Canvas( offscreen );
                        offscreenCanvas.setBitmap(offscreen);
                        offscreenCanvas.drawColor(Color.WHITE);
                    }

                    //エフェクト画像のロード
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inScaled false decodes each image at its stored pixel size, without density
                    // scaling, so the fixed source rects in the draw helpers stay valid.
                    options.inScaled = false;

                    final Resources res = this.getResources();
                    effectBitmaps[0] = BitmapFactory.decodeResource( res, R.drawable.up, options );
                    effectBitmaps[1] = BitmapFactory.decodeResource( res, R.drawable.down, options );
                    effectBitmaps[2] = BitmapFactory.decodeResource( res, R.drawable.left, options );
                    effectBitmaps[3] = BitmapFactory.decodeResource( res, R.drawable.right, options );
                    effectBitmaps[4] = BitmapFactory.decodeResource( res, R.drawable.dot, options );
                    effectBitmaps[5] = BitmapFactory.decodeResource( res, R.drawable.maru, options );
                    effectBitmaps[6] = BitmapFactory.decodeResource( res, R.drawable.batsu, options );
                    effectBitmaps[7] = BitmapFactory.decodeResource( res, R.drawable.sankaku, options );
                    effectBitmaps[8] = BitmapFactory.decodeResource( res, R.drawable.sikaku, options );
                    for ( int i = 0; i < 9; ++i ) {
                        effectFrames[i] = 0;
                        effectX[i] = 0;
                        effectY[i] = 0;
                    }
                    System.gc();
                    frameReady = 0; //画面更新フラグ

                    //ハイスコアの検査値が合わなければリセット
                    if ( MonkeyBanana.highScoreCheck != MonkeyBanana.checksum( MonkeyBanana.highScore ) ) {
                        MonkeyBanana.highScore = 0;
                        MonkeyBanana.highScoreCheck = MonkeyBanana.checksum( 0 );
                    }

                    //画像のロード
                    BitmapFactory.Options options1 = new BitmapFactory.Options();
                    options1.inScaled = false;
                    final Resources r = this.getResources();
                    backgrounds[0] = BitmapFactory.decodeResource( r, R.drawable.b00, options1 );
                    backgrounds[1] = BitmapFactory.decodeResource( r, R.drawable.b01, options1 );
                    backgrounds[2] = BitmapFactory.decodeResource( r, R.drawable.b02, options1 );
                    backgrounds[3] = BitmapFactory.decodeResource( r, R.drawable.b03, options1 );
                    backgrounds[4] = BitmapFactory.decodeResource( r, R.drawable.b04, options1 );
                    backgrounds[5] = BitmapFactory.decodeResource( r, R.drawable.b05, options1 );
                    backgrounds[6] = BitmapFactory.decodeResource( r, R.drawable.b06, options1 );
                    backgrounds[7] = BitmapFactory.decodeResource( r, R.drawable.b07, options1 );
                    spriteSheet = BitmapFactory.decodeResource( r, R.drawable.c00, options1 );
                    brickBitmaps[0] = BitmapFactory.decodeResource( r, R.drawable.p00, options1 );
                    brickBitmaps[1] = BitmapFactory.decodeResource( r, R.drawable.p01, options1 );
                    brickBitmaps[2] = BitmapFactory.decodeResource( r, R.drawable.p02, options1 );
                    brickBitmaps[3] = BitmapFactory.decodeResource( r, R.drawable.p03, options1 );
                    brickBitmaps[4] = BitmapFactory.decodeResource( r, R.drawable.p04, options1 );
                    brickBitmaps[5] = BitmapFactory.decodeResource( r, R.drawable.p05, options1 );
                    brickBitmaps[6] = BitmapFactory.decodeResource( r, R.drawable.p06, options1 );
                    brickBitmaps[7] = BitmapFactory.decodeResource( r, R.drawable.p07, options1 );
                    brickBitmaps[8] = BitmapFactory.decodeResource( r, R.drawable.p08, options1 );
                    brickBitmaps[9] = BitmapFactory.decodeResource( r, R.drawable.p09, options1 );
                    brickBitmaps[10] = BitmapFactory.decodeResource( r, R.drawable.p10, options1 );
                    brickBitmaps[11] = BitmapFactory.decodeResource( r, R.drawable.p11, options1 );
                    brickBitmaps[12] = BitmapFactory.decodeResource( r, R.drawable.p12, options1 );
                }

                // Shows the first background once, before the game starts, using the same scaled
                // placement as updateFrame.
                if ( offscreen != null ) {
                    //背景描画
                    this.drawBackground( stage/4 );

                    //フレーム開始
                    final Canvas c = this.holder.lockCanvas();
                    c.drawColor(Color.BLACK);
                    final Rect src = new Rect( 0, 0, 320, 480 );
                    final Rect dst = new Rect( offsetX, offsetY, offsetX+(int)(100*scale)*320/100, offsetY+(int)(100*scale)*480/100 );
                    c.drawBitmap(offscreen, src, dst, null);
                    this.holder.unlockCanvasAndPost(c);
                }

                // Tables first, so moveBall has halfTurn, fullTurn and table values before any
                // frame runs.
                initTables(); //三角関数テーブル作成

                //ゲームデータの初期化
                this.initGame();

                //最初のフレームの時刻
                nextFrameTime = System.currentTimeMillis()+83;

                //スタート画面表示
                MonkeyBanana.paused = false;

                // From the next pass on, the loop plays the game. The delayed runnable is posted
                // through handler to run 5000 ms later on the handler's thread.
                initialized = 1;
                startRunnable = new delayedStartRunnable(this);
                handler.postDelayed(startRunnable,5000); //5秒
                this.drawing = 0;
            }
        }
    }

    @Override
    public final void surfaceChanged( final SurfaceHolder holder, final int format, final int width, final int height ) {
        // Fits 320x480 inside the surface using the smaller of width/322 and height/482, clamped
        // to 0.5..3.5, and centres it. For example, 720x1280 gives scale 2.236, a 713x1070 image,
        // offsetX 3 and offsetY 105.
        this.screenWidth = width;
        this.screenHeight = height;

        this.scale = (float)this.screenWidth/322;
        this.scaleY = (float)this.screenHeight/482;
        if ( this.scale > this.scaleY ) this.scale = this.scaleY;
        if ( this.scale > 3.5 ) this.scale = 3.5f;
        else if ( this.scale < 0.5 ) this.scale = 0.5f;

        offsetX = (this.screenWidth-(int)(scale*100)*320/100)/2;
        offsetY = (this.screenHeight-(int)(scale*100)*480/100)/2;

        touching = 0;
        touchCounter = 0;

        // A view must be focusable to receive the key events that onKeyDown stores.
        this.setFocusable( true );
    }

    @Override
    public final void surfaceCreated( final SurfaceHolder holder ) {
        // Clears the stop flag before starting the thread, or run() would exit at once; each
        // surface creation starts a fresh thread.
        MonkeyBanana.stopped = false;
        this.thread = new Thread( this );
        this.thread.start();
        this.setFocusable( true );
    }

    @Override
    public final void surfaceDestroyed( final SurfaceHolder holder ) {
        // paused stops further frames and stopped ends the loop. The spin then waits for any frame
        // or loading in progress to clear drawing, and join waits for run() to return before the
        // thread reference is dropped.
        MonkeyBanana.paused = true;
        MonkeyBanana.stopped = true; //強制終了フラグ
        while ( this.drawing == 1 ) {} //描画処理中は待つ
        try {
            this.thread.join();
        }
        catch( final Exception e ) {
            //異常終了
        }
        this.thread = null;
    }

}

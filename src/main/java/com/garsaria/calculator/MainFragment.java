/*
 * Hosts the calculator screen, where the three keypads send clicks to one shared
 * KeyPadViewController and long clicks back to this fragment, which opens the key help window.
 * Screen contents are loaded under SCREEN_DATA when the views are built and saved under the same
 * key in onDestroy. A touch pad forwards its events to the number keypad and turns drags into
 * cursor moves on the screen. On first use a two-step guide runs, with the function keypad tip
 * first and then the number keypad tip, and forwarding to the number keypad stays off until the
 * second tip is dismissed.
 */
package com.garsaria.calculator;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garsaria.base.DataStore;
import com.garsaria.framework.PluginFragment;
import com.garsaria.ui.CalculatorEditText;
import com.garsaria.ui.KeyPad;
import com.garsaria.ui.theme.ThemeManager;

public class MainFragment extends PluginFragment implements KeyPad.OnKeyViewLongClickListener {
    private CalculatorEditText mScreen;
    private KeyPadViewController mKeyPadViewController;
    private KeyPad mNumKeyPad;
    /**
     * Set false when the first-use guide starts and back to true only when the number keypad guide
     * is dismissed.
     */
    private boolean mNumKeyPadTouchEnable = true;//是否开启数字键盘的触摸模式，因为引导时，需要屏蔽

    private GuidView mNumKeyPadGuidView;

    private static final String SCREEN_DATA = "screen_data";//屏幕数据保存的标识符


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPageName("CalculatorMain");
    }

    @Override
    public void onViewInit(Bundle savedInstanceState) {
        super.onViewInit(savedInstanceState);

        setContentView(R.layout.cc_main_layout);
        // Must follow setContentView, because initView looks up every view by id in that layout.
        initView();

        KeyHelpWindow.init(getPackageContext());//初始化键帮助窗口

        // Exceptions from applying the theme are only printed, so a theme failure does not stop
        // the page from being built.
        try {
            ThemeManager.getInstance().applyTheme();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        //1、获取键盘容器和屏幕用于添加按钮事件监听
        //提出来是因为绑定了局部内部类。
        final KeyPad toolKeyPad = (KeyPad) findViewById(R.id.cc_main_tool);
        final KeyPad functionKeyPad = (KeyPad) findViewById(R.id.cc_main_function_keypad);
        mNumKeyPad = (KeyPad) findViewById(R.id.cc_main_num_keypad);

        View touchPad = findViewById(R.id.cc_main_touchpad);
        touchPad.setOnTouchListener(mTouchPadTouchListener);//设置触摸模式，控制光标移动的触摸监听器

        mScreen = (CalculatorEditText) findViewById(R.id.cc_main_screen);

        // Restores what onDestroy saved under the same key.
        mScreen.getInputController().load(getActivity(), SCREEN_DATA);

        //2、创建按键的点击事件控制器，并且添加给各个键盘
        mKeyPadViewController = new KeyPadViewController(this);

        toolKeyPad.setOnKeyViewClickListener(mKeyPadViewController);
        toolKeyPad.setOnKeyViewLongClickListener(this);

        functionKeyPad.setOnKeyViewClickListener(mKeyPadViewController);
        functionKeyPad.setOnKeyViewLongClickListener(this);

        mNumKeyPad.setOnKeyViewClickListener(mKeyPadViewController);
        mNumKeyPad.setOnKeyViewLongClickListener(this);

        //添加引导页面,显示流程是，先显示功能键盘引导，然后显示数字键盘引导
        GuidView functionKeyPadGuidView = (GuidView) findViewById(R.id.cc_funcpad_guid_view);
        mNumKeyPadGuidView = (GuidView) findViewById(R.id.cc_numpad_guid_view);
        functionKeyPadGuidView.setClickable(true);
        // Dismissing the function keypad guide chains straight into the number keypad guide.
        functionKeyPadGuidView.setOnDismissListener(
                new GuidView.OnDismissListener() {
                    @Override
                    public void onDismiss(GuidView view) {
                        mNumKeyPadGuidView.show(R.string.tip_num_pad);
                    }
                }
        );
        mNumKeyPadGuidView.setClickable(true);
        mNumKeyPadGuidView.setOnDismissListener(
                new GuidView.OnDismissListener() {
                    @Override
                    public void onDismiss(GuidView view) {
                        // Forwarding comes back only after the last guide closes.
                        mNumKeyPadTouchEnable = true;
                    }
                }
        );

        //3、绑定主题
        //背景
        View background = findViewById(R.id.cc_main_background);
        ThemeManager.getInstance().bindTheme("backGround", background);

        //重绘
        background.post(new Runnable() {
            @Override
            public void run() {
                toolKeyPad.invalidate();
                functionKeyPad.invalidate();
                mNumKeyPad.invalidate();
            }
        });


        //首次使用时显示引导，并屏蔽数字键盘的触摸
        if (DataStore.firstUseApp()) {
            functionKeyPadGuidView.show(R.string.tip_function_guid);
            // Forwarding is blocked while the guides are showing.
            mNumKeyPadTouchEnable = false;
        }

    }

    /**
     * The last touch position lives in the listener, so it is kept between the events of one
     * gesture.
     */
    private View.OnTouchListener mTouchPadTouchListener = new View.OnTouchListener() {
        private float lastTouchX;
        private float lastTouchY;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event, including DOWN and UP, is forwarded before the cursor handling below.
            if(mNumKeyPadTouchEnable) {//将触摸事件转发给数字键盘
                mNumKeyPad.dispatchTouchEvent(event);
            }
            //当获取的Down时，将  x  y坐标保存
            float touchX = event.getX();
            float touchY = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = touchX;
                    lastTouchY = touchY;
                    break;

                case MotionEvent.ACTION_MOVE:

                    // Movement is halved before it is passed on; a 40 px drag to the right gives
                    // xDiff 20.
                    float xDiff = (touchX-lastTouchX)/2;
                    float yDiff = (touchY-lastTouchY)/2;

                    int offset = mScreen.getSelectionStart();
                    mScreen.moveCursorPositionBy(xDiff, yDiff);

                    // The anchor moves only when the cursor actually moved, so small drags add up;
                    // steps of 6 px give 3, 6, 9 and so on until the cursor shifts.
                    if(mScreen.getSelectionStart() != offset) {
                        lastTouchX = touchX;
                        lastTouchY = touchY;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    break;
            }


            // Returning false leaves the event unconsumed, so the view's own onTouchEvent still
            // runs.
            return false;
        }
    };



    @Override
    public void onDestroy() {
        super.onDestroy();

        // Saved under the key that initView loads from.
        mScreen.getInputController().save(getActivity(), SCREEN_DATA);
    }

    @Override
    public void onKeyViewLongClick(KeyPad keyPad, TextView keyView) {
        // The help window is keyed by the label text of the pressed key.
        KeyHelpWindow.getInstance().show(keyView, keyView.getText().toString());
    }
}

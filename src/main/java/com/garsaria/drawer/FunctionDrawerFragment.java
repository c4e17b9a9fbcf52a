/*
 * Hosts the 2D function plotter, where action bar buttons open an "add" menu and a "more" menu,
 * share a snapshot of the canvas area, or pop the back stack. Add choices open a
 * FunctionInputWindow for x or polar functions, a FormInputDialog for a circle, ellipse or
 * hyperbola, or show the 3D fragment. Each resulting Function goes to FunctionCanvas.addFunction,
 * and a toast is shown when that returns false. The list adapter wraps the canvas's own function
 * list and is refreshed through the canvas's modify listener. The more menu toggles its own item
 * labels to track the axis mode and the list visibility.
 */
package com.garsaria.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.garsaria.base.util.UIUtil;
import com.garsaria.drawer.dialog.FormInputDialog;
import com.garsaria.drawer.threedimen.FunctionDrawer3DFragment;
import com.garsaria.framework.PluginFragment;
import com.garsaria.math.Result;
import com.garsaria.ui.FunctionInputView;
import com.garsaria.ui.PopupMenu;
import com.garsaria.ui.dialog.FunctionInputWindow;
import com.garsaria.ui.dialog.SocialShare;
import com.garsaria.ui.theme.ThemeManager;

public class FunctionDrawerFragment extends PluginFragment implements View.OnClickListener, FormInputDialog.OnFormSubmitListener, PopupMenu.OnMenuSelectedListener {



    private FunctionCanvas mFunctionCanvas;
    private ListView mFunctionListView;
    private FunctionListAdapter mFunctionListAdapter;
    private View mCanvasArea;

    // add menu 的选择菜单id
    private static final int ADD_FUNCTION = 0;
    private static final int ADD_POLAR = 1;
    private static final int ADD_CIRCLE = 2;
    private static final int ADD_ELLIPSE = 3;
    private static final int ADD_HYPERBOLA = 4;
    private static final int ADD_DRAWER_3D = 5;

    //更多菜单选择id
    private static final int AXIS_RESET = 0;
    private static final int AXIS_TRIGGLE_NORMAL = 1;
    private static final int CLEAR = 2;
    private static final int HIDE_FUNCTION_LIST = 3;


    /**
     * These labels double as state: onMenuSelected compares an item's current text to decide which
     * way to toggle.
     */
    private final static String TRIGGLE_AXIS = "三角坐标";
    private final static String NORMAL_AXIS = "常规坐标";
    private final static String SHOW_LIST = "显示列表";
    private final static String HIDE_LIST = "隐藏列表";
    private final PopupMenu.MenuItem[] mMenuAddItems = new PopupMenu.MenuItem[]{
            new PopupMenu.MenuItem("函数", ADD_FUNCTION),
            new PopupMenu.MenuItem("极坐标", ADD_POLAR),
            new PopupMenu.MenuItem("圆", ADD_CIRCLE),
            new PopupMenu.MenuItem("椭圆", ADD_ELLIPSE),
            new PopupMenu.MenuItem("双曲线", ADD_HYPERBOLA),
            new PopupMenu.MenuItem("3D绘图", ADD_DRAWER_3D)
    };

    private final PopupMenu.MenuItem[] mMenuMoreItems = new PopupMenu.MenuItem[]{
            new PopupMenu.MenuItem("坐标复位", AXIS_RESET),
            new PopupMenu.MenuItem(TRIGGLE_AXIS, AXIS_TRIGGLE_NORMAL),
            new PopupMenu.MenuItem("清空图形", CLEAR),
            new PopupMenu.MenuItem(HIDE_LIST, HIDE_FUNCTION_LIST)
    };
    private PopupMenu mMenuAdd;
    private PopupMenu mMenuMore;
    /**
     * Pixel width shared by both menus and by the drop-down offset math in onClick.
     */
    private int mActionBarMenuWidth;

    private FormInputDialog mCircleInputDialog;
    private FormInputDialog mEllipseInputDialog;
    private FormInputDialog mHyperbolaInputDialog;

    /**
     * Created once with this fragment and shown again each time 3D drawing is chosen.
     */
    private FunctionDrawer3DFragment mDrawer3DFragment = new FunctionDrawer3DFragment();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPageName("FunctionCanvasMain");
    }

    @Override
    public void onViewInit(Bundle savedInstanceState) {
        super.onViewInit(savedInstanceState);

        setContentView(R.layout.fd_main_layout);
        initView();

    }

    private void initView() {

        ViewGroup actionBar = (ViewGroup) findViewById(R.id.fd_actionbar);
        // Every action bar child gets this listener; onClick dispatches by id, so a child with any
        // other id does nothing.
        for(int i = 0; i < actionBar.getChildCount(); ++i) {
            View child = actionBar.getChildAt(i);
            child.setOnClickListener(this);
        }

        mCanvasArea = findViewById(R.id.fd_canvas_area);

        mFunctionCanvas = (FunctionCanvas) findViewById(R.id.fd_function_canvas);
        mFunctionCanvas.setOnFunctionModifyListener(
                new FunctionCanvas.OnFunctionModifyListener() {
                    @Override
                    public void onFunctionRemove(Function function) {
                        // notifyDataSetChanged is enough here because the adapter holds the
                        // canvas's own list, not a copy made by this class.
                        mFunctionListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFunctionAdd(Function function) {
                        mFunctionListAdapter.notifyDataSetChanged();
                    }
                }
        );

        mFunctionListView  = (ListView) findViewById(R.id.fd_function_list);
        // The adapter takes the list straight from the canvas, so the canvas must be looked up
        // first.
        mFunctionListAdapter = new FunctionListAdapter(getPackageContext(), mFunctionCanvas.getFunctions());
        mFunctionListView.setAdapter(mFunctionListAdapter);


        initPopupMenu();
        initFormInputDialog();

        try {
            ThemeManager.getInstance().applyTheme();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initPopupMenu() {

        Context context = getPackageContext();

        mActionBarMenuWidth = context.getResources().getDimensionPixelSize(R.dimen.actionbar_menu_width);

        mMenuAdd = new PopupMenu(context);
        mMenuAdd.addMenuItems(mMenuAddItems);
        mMenuAdd.setOnMenuSelectedListener(this);
        mMenuAdd.setWidth(mActionBarMenuWidth);

        mMenuMore = new PopupMenu(context);
        mMenuMore.addMenuItems(mMenuMoreItems);
        mMenuMore.setOnMenuSelectedListener(this);
        mMenuMore.setWidth(mActionBarMenuWidth);

    }
    private void initFormInputDialog() {
        mCircleInputDialog = new FormInputDialog(getPackageContext(), R.layout.fd_circle_input);
        // Ellipse and hyperbola share one layout but are separate instances, because OnFormSubmit
        // tells the shape apart only by which dialog object submitted.
        mEllipseInputDialog = new FormInputDialog(getPackageContext(), R.layout.fd_ellipse_hyperbola_input);
        mHyperbolaInputDialog = new FormInputDialog(getPackageContext(), R.layout.fd_ellipse_hyperbola_input);

        mCircleInputDialog.setOnFormSubmitListener(this);
        mEllipseInputDialog.setOnFormSubmitListener(this);
        mHyperbolaInputDialog.setOnFormSubmitListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // How far a menu starting at the button's left edge would pass the right screen edge; for
        // left 600, menu 200 and screen 720 this is 80, so any positive value means overflow.
        int outWidth = v.getLeft() + mActionBarMenuWidth - UIUtil.getScreenWidth(getPackageContext());

        if(R.id.fd_actionbar_add == id) {
            // Centering offset: with a 200 px menu and an 80 px button this is -(120)/2 = -60,
            // which puts the menu centered under the button; this menu has no overflow check.
            mMenuAdd.showAsDropDown(v, -(mActionBarMenuWidth - v.getWidth()) / 2, 1);
        }
        else if(R.id.fd_actionbar_more == id) {
            if(outWidth > 0) {
                // Shifts left by the overflow plus 2 px so that the menu's right edge lands just
                // inside the screen by the outWidth measure.
                mMenuMore.showAsDropDown(v, -outWidth - 2, 1);
            }
            else {
                mMenuMore.showAsDropDown(v, -(mActionBarMenuWidth - v.getWidth()) / 2, 1);
            }
        }
        else if(R.id.fd_actionbar_share == id) {
            // The image is taken from the whole canvas area view and passed with a fixed text to
            // the share menu, which uses the same placement rules as the more menu.
            Bitmap bmp = UIUtil.getViewImage(mCanvasArea);
            String word = "分享一款超级好用的数学工具";
            if(outWidth > 0) {
                SocialShare.getInstance().openMenuAsDropAndShareImage(v, mActionBarMenuWidth, -outWidth - 2, 1, bmp, word);
            }
            else {
                SocialShare.getInstance().openMenuAsDropAndShareImage(v, mActionBarMenuWidth, -(mActionBarMenuWidth - v.getWidth()) / 2, 1, bmp, word);
            }
        }
        else if(R.id.fd_back == id) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onMenuSelected(PopupMenu menu, int pos, int id) {
        // Not an else-if, but only one block can match because the two menus are different
        // objects.
        if(menu == mMenuAdd) {
            switch (id) {
                case ADD_FUNCTION:
                    FunctionInputWindow.show(FunctionInputView.INPUT_TYPE_X_FUNCTION, mOnInputFinishListener);
                    break;
                case ADD_POLAR:
                    FunctionInputWindow.show(FunctionInputView.INPUT_TYPE_POLAR_FUNCTION, mOnInputFinishListener);
                    break;
                case ADD_CIRCLE:
                    mCircleInputDialog.showAtCenter(mFunctionCanvas);
                    break;
                case ADD_ELLIPSE:
                    mEllipseInputDialog.showAtCenter(mFunctionCanvas);
                    break;
                case ADD_HYPERBOLA:
                    mHyperbolaInputDialog.showAtCenter(mFunctionCanvas);
                    break;
                case ADD_DRAWER_3D:
                    getPluginContext().showFragment(mDrawer3DFragment);
                    break;
            }
        }
        if(menu == mMenuMore) {
            switch (id) {
                case AXIS_RESET:
                    mFunctionCanvas.reset();
                    break;
                case AXIS_TRIGGLE_NORMAL:
                    // The item is fetched by position because its text, and not its id, carries
                    // the current axis mode.
                    PopupMenu.MenuItem item = menu.getMenuItem(pos);
                    if(item.getText().equals(TRIGGLE_AXIS)) {
                        mFunctionCanvas.setTriggleAxis(true);
                        item.setText(NORMAL_AXIS);
                    }
                    else {
                        mFunctionCanvas.setTriggleAxis(false);
                        item.setText(TRIGGLE_AXIS);
                    }
                    // The menu is redrawn so the renamed item shows its new label.
                    menu.invalidate();
                    break;
                case CLEAR:
                    mFunctionCanvas.clear();
                    break;
                case HIDE_FUNCTION_LIST:
                    // item is the variable declared in the axis case; all cases of a switch share
                    // one scope, so it is assigned fresh here.
                    item = menu.getMenuItem(pos);
                    if(item.getText().equals(HIDE_LIST)) {
                        mFunctionListView.setVisibility(View.GONE);
                        item.setText(SHOW_LIST);
                    }
                    else {
                        mFunctionListView.setVisibility(View.VISIBLE);
                        item.setText(HIDE_LIST);
                    }
                    break;
            }
        }
    }

    private FunctionInputWindow.OnInputFinishListener mOnInputFinishListener = new FunctionInputWindow.OnInputFinishListener() {
        @Override
        public void OnInputFinish(Result r, String exp) {
            // The type is read back from the window's static state, meaning the type it was last
            // shown with; polar functions use θ as their variable instead of x.
            boolean isPolar = FunctionInputWindow.getInputType() == FunctionInputView.INPUT_TYPE_POLAR_FUNCTION;
            Function function = new Function(exp, r.suffix, isPolar ? "θ" : "x");
            function.drawAsPolar = isPolar;
            // When addFunction returns false, the toast reports that a function with this name
            // already exists.
            if(!mFunctionCanvas.addFunction(function)) {
                Toast.makeText(getPackageContext(), "函数" + function.getName() + "已存在！", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void OnFormSubmit(FormInputDialog dialog, Bundle data) {
        if(dialog == mCircleInputDialog) {
            // Bundle.getDouble yields 0.0 for a missing key, so an absent field becomes a zero
            // coordinate or radius.
            double x = data.getDouble("x");
            double y = data.getDouble("y");
            double r = data.getDouble("r");
            Function circle = Function.getCircleFunction(x, y, r);
            if(!mFunctionCanvas.addFunction(circle)) {
                Toast.makeText(getPackageContext(), "函数" + circle.getName() + "已存在！", Toast.LENGTH_SHORT).show();
            }
        }
        else if(dialog == mEllipseInputDialog) {
            double aa = data.getDouble("aa");
            double bb = data.getDouble("bb");
            // The form supplies squared semi-axes, so square roots are taken; aa 9 and bb 4 give
            // axes 3 and 2, and a negative entry gives NaN.
            Function ellipse = Function.getEllipseFunction(Math.sqrt(aa), Math.sqrt(bb));
            if(!mFunctionCanvas.addFunction(ellipse)) {
                Toast.makeText(getPackageContext(), "函数" + ellipse.getName() + "已存在！", Toast.LENGTH_SHORT).show();
            }
        }
        else if(dialog == mHyperbolaInputDialog) {
            double aa = data.getDouble("aa");
            double bb = data.getDouble("bb");
            // Uses the same squared-axis convention as the ellipse branch.
            Function hyperbola = Function.getHyperBolaFunction(Math.sqrt(aa), Math.sqrt(bb));
            if(!mFunctionCanvas.addFunction(hyperbola)) {
                Toast.makeText(getPackageContext(), "函数" + hyperbola.getName() + "已存在！", Toast.LENGTH_SHORT).show();
            }
        }
    }
}

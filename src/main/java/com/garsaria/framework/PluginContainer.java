/*
 * Hosts the calculator's plugins in one FragmentActivity. onCreate first sets up shared services:
 * statistics, sharing, the global popup windows, config and the data store. It then loads the
 * installed plugins and starts the main calculator plugin, so those services exist before any
 * plugin code runs. Plugins show their UI through showFragment, which swaps fragments in a single
 * container, and open the config, help and about dialogs through this activity. Pause and resume
 * are forwarded to Statics, destroy stops the downloader and the plugin install receiver, and a
 * double back press on the root fragment ends the process.
 */
package com.garsaria.framework;

import a.a.c;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.syvetra.drawcal.R;
import com.garsaria.base.DataStore;
import com.garsaria.base.share.Statics;
import com.garsaria.framework.config.Config;
import com.garsaria.framework.config.ConfigDialog;
import com.garsaria.framework.download.PluginDownloader;
import com.garsaria.ui.dialog.AboutDialog;
import com.garsaria.ui.dialog.ConstantSelectWindow;
import com.garsaria.ui.dialog.FormulaEditWindow;
import com.garsaria.ui.dialog.FormulaSelectWindow;
import com.garsaria.ui.dialog.FunctionInputWindow;
import com.garsaria.ui.dialog.HelpDialog;
import com.garsaria.ui.dialog.SocialShare;

import java.lang.reflect.Field;

/**
 * 插件容器Activity
 * 
 */
public class PluginContainer extends FragmentActivity {
	/**
	 * Package name of the plugin started right after the installed plugins are loaded in onCreate.
	 */
	private static final String MAIN_PLUGIN = "com.garsaria.calculator";
	
	private Config mConfig;
	private HelpDialog mHelpDialog;
	private AboutDialog mAboutDialog;
	private ConfigDialog mConfigDialog;
	/**
	 * Time of the last back press that showed the exit toast; 0 means none yet, so the first press
	 * is always more than 1000 ms after it.
	 */
	private long mTimeLastPressBack = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the fragment manager's destroyed flag is cleared before
		// the activity restores or adds any fragments.
		resetCreateFlag();
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fw_plugin_container_activity);
		c.a(this);
		
		long time = System.currentTimeMillis();
		// Core components come first because the plugins loaded and invoked below may use these
		// singletons.
		initCoreComponent();
		Log.i("test", "initCoreComponet time=" + (System.currentTimeMillis()-time));
		
		time = System.currentTimeMillis();
		PluginManager.getInstance(this).loadInstallPlugin();
		Log.i("test", "loadPlugin time=" + (System.currentTimeMillis()-time));
		
		time = System.currentTimeMillis();
		PluginManager.getInstance(this).invokePlugin(MAIN_PLUGIN);
		Log.i("test", "invokePlugin time=" + (System.currentTimeMillis()-time));
	}
	
	private void initCoreComponent(){
		long time = System.currentTimeMillis();
		Statics.init(this);
		Statics.update(this);
		SocialShare.create(this);
		Log.i("test", "initStatics time=" + (System.currentTimeMillis()-time));
		
		time = System.currentTimeMillis();
		//全局窗口控制器
		ConstantSelectWindow.create(this);
		ConstantSelectWindow.loadConstant();
		FormulaSelectWindow.create(this);
		FormulaSelectWindow.getInstance().loadFormula(this);
		FormulaEditWindow.create(this);
		FunctionInputWindow.create(this);
		Log.i("test", "createWindow time=" + (System.currentTimeMillis()-time));
		
		time = System.currentTimeMillis();
		 //配置信息初始化
		 mConfigDialog = new ConfigDialog(this);
		 // The config dialog is built here, and showConfigDialog dereferences it, so that method
		 // works only after onCreate has run.
		 mConfig = Config.getConfig(this);
		 mConfig.loadConfig();
		 
		//数据初始化
	    DataStore.init(this);
	    
	    Log.i("test", "loadConfig time=" + (System.currentTimeMillis()-time));
	}
	
	public Config getConfig(){
		return mConfig;
	}
	
	/**
	 * 显示配置选项对话框
	 */
	public void showConfigDialog(){
		mConfigDialog.show();
	}
	
	/**
	 * 显示帮助窗口
	 */
	public void showHelpDialog(){
		// Built on the first request and reused afterward; showAboutDialog follows the same
		// pattern.
		if(mHelpDialog == null){
			mHelpDialog = new HelpDialog(this);
		}
		
		mHelpDialog.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 显示关于框
	 */
	public void showAboutDialog(){
		if(mAboutDialog == null){
			mAboutDialog = new AboutDialog(this);
		}
		mAboutDialog.show();
	}
	
	
	/**
	 * 显示指定的插件fragment
	 * 
	 * @param pContext
	 * @param pFragment
	 */
	public void showFragment(PluginContext pContext, PluginFragment pFragment) {
		if (pFragment == null) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		pFragment.setPluginContext(pContext);
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

		ft.replace(R.id.fw_ll_container, pFragment);
		// Only a replacement of an existing fragment is put on the back stack, so the first plugin
		// fragment has nothing to return to and a back press then reaches the exit check in
		// onKeyUp.
		if (fm.getFragments() != null && fm.getFragments().size() > 0) {
			ft.addToBackStack(null);
		}
		// Lets the swap happen even after the activity state was saved; such a change is not kept
		// if that state is later restored.
		ft.commitAllowingStateLoss();
	}

	/**
	 * 重置Activity重建标志
	 */
	public void resetCreateFlag(){
		try {
			 // Sets the private mDestroyed field of the support library's FragmentManagerImpl to
			 // false by reflection; any failure, such as the class or field not being found, is
			 // printed and onCreate continues.
			 Class<?> managerClass = Class.forName("android.support.v4.app.FragmentManagerImpl");
			 Field field = managerClass.getDeclaredField("mDestroyed");
			 field.setAccessible(true);
			 field.set(getSupportFragmentManager(), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		PluginDownloader.getInstance(this).onDestroy();
		PluginManager.getInstance(this).unregisterPluginInstallReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		Statics.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Statics.onPause(this);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Example: a back press at t=5000 ms with an empty back stack shows the toast and stores
		// 5000; another at t=5600 is 600 ms later, under 1000, so the activity tears down its
		// services and exits the process. Other keys, and back presses while fragments are on the
		// stack, get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK 
				&& getSupportFragmentManager().getBackStackEntryCount() == 0){
			if(System.currentTimeMillis() - mTimeLastPressBack >= 1000){
				mTimeLastPressBack = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				return true;
			}else{
				onDestroy();
				System.exit(0);
			}
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	
}

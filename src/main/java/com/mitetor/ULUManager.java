/*
 * Singleton entry point for setup, activity lifecycle hooks, activity results and Google Play
 * purchases, with payment layered over BaseManager. init must run first: after super.init it hands
 * the inherited appId and pluginListener fields to the GooglePayManager singleton, which
 * checkOrder and getProductList then call directly. pay keeps the order, role and listener in
 * inherited fields before starting the purchase, and activity results go to the pay manager, the
 * secondary handler or the plain handler, chosen by request code and mode.
 */
package com.mitetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mitetor.Bean.ULUOrder;
import com.mitetor.Bean.ULURole;
import com.mitetor.googlepay.GooglePayManager;
import com.mitetor.uluinterface.ULUGetProductListener;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.uluinterface.ULUPayListenter;
import com.mitetor.uluinterface.ULUcheckOrderListenter;
import com.mitetor.utils.SdkUtils;

import java.util.ArrayList;

public class ULUManager extends BaseManager {

    private static ULUManager instance = null;

    private GooglePayManager payManager;

    private ULUManager() {
    }

    /**
     * The lock is taken only while the instance is still null, and the second check stops two
     * threads that both passed the first one from each creating an instance.
     */
    public static ULUManager getInstance() {
        if (instance == null) {
            synchronized (ULUManager.class) {
                if (instance == null) {
                    instance = new ULUManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Activity activity, String appId, ULUListener pluginListener) {
        super.init(activity, appId, pluginListener);

        payManager = GooglePayManager.getInstance();
        payManager.init(this.appId,this.pluginListener);
    }

    public void ULUAttachBaseContext(Context base) {

    }

    public void ULUOnCreat(Activity activity) {


    }

    public void ULUOnResume(Activity activity) {


    }

    public void ULUOnPause(Activity activity) {

    }


    public void ULUOnStart(Activity activity) {

    }

    public void ULUOnStop(Activity activity) {


    }

    @Override
    public void ULUOnDestory(Activity activity) {
        super.ULUOnDestory(activity);
        // The null check covers a destroy before init, when no pay manager exists yet.
        if (payManager != null) {
            payManager.destroy();
        }

    }

    public void ULUOnActivityResult(int requestCode, int resultCode, Intent data) {
        // the request code handled by the pay manager
        if (requestCode == GooglePayManager.REQUEST_CODE) {
            payManager.onActivityResult(requestCode, resultCode, data);
        } else if (SdkUtils.isSecondaryMode()) {
            secondaryResultHandler.onActivityResult(requestCode, resultCode, data);
        } else if (resultHandler != null) {
            resultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void pay(ULUOrder order, ULURole role, ULUPayListenter payListener) {
        this.order = order;
        this.role = role;
        this.payListener = payListener;

        startPay();
    }


    protected void startPay() {
        GooglePayManager.getInstance().pay(order, role, payListener);
    }

    public void checkOrder(ULUcheckOrderListenter cOrderListenter) {
        payManager.checkOrder(cOrderListenter);
    }


    public void getProductList(ArrayList<String> itemList, ULUGetProductListener getProductListener) {
        payManager.getProductList(itemList, getProductListener);
    }


}

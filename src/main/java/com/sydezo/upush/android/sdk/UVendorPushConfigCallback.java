/*
 * Lets the app supply each vendor's push configuration on request: there is one method per vendor,
 * and each takes a Context and returns that vendor's config model. The interface stores nothing
 * and calls nothing itself, so its caller decides when, and whether, each method is invoked.
 */
package com.sydezo.upush.android.sdk;

import android.content.Context;

import com.sydezo.upush.android.sdk.model.config.FcmConfigModel;
import com.sydezo.upush.android.sdk.model.config.HonorConfigModel;
import com.sydezo.upush.android.sdk.model.config.HuaWeiConfigModel;
import com.sydezo.upush.android.sdk.model.config.MeizuConfigModel;
import com.sydezo.upush.android.sdk.model.config.OppoConfigModel;
import com.sydezo.upush.android.sdk.model.config.VivoConfigModel;
import com.sydezo.upush.android.sdk.model.config.XiaoMiConfigModel;

public interface UVendorPushConfigCallback {

    public XiaoMiConfigModel onXiaoMi(Context context);

    public HuaWeiConfigModel onHuaWei(Context context);

    public OppoConfigModel onOppo(Context context);

    public VivoConfigModel onVivo(Context context);

    public FcmConfigModel onFcm(Context context);

    public MeizuConfigModel onMeizu(Context context);

    public HonorConfigModel onHonor(Context context);
}

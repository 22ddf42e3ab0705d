package com.sydezo.upush.android.sdk.oppo.service;

import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

/**
 * @title  OPPO Q 以下（API < 29） 平台消息透传服务
 * @description:  需要在 <Application> Application中声明
 */
public class OppoMessageQBeforeService extends CompatibleDataMessageCallbackService {

}

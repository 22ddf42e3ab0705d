package com.sydezo.upush.android.sdk.oppo.service;

import com.heytap.msp.push.service.DataMessageCallbackService;

/**
 * @title  OPPO Q 及以上（API >= 29） 平台消息透传服务
 * @description:  需要在 <Application> Application中声明
 */
public class OppoMessageService extends DataMessageCallbackService {

}

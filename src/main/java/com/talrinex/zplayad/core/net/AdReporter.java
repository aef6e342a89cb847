/*
 * Passes an ad event to the ADEventReport service as a Serializable extra named "entity";
 * startService returns at once, without waiting for the report to be sent.
 */
package com.talrinex.zplayad.core.net;

import android.content.Context;
import android.content.Intent;

import com.talrinex.zplayad.entity.AdEvent;
import com.talrinex.zplayad.module.service.ADEventReport;

/**
 * 交给ADEventReport服务上报广告事件
 */
public class AdReporter {

    public static void report(Context context, AdEvent event) {
        Intent intent = new Intent(context, ADEventReport.class);
        intent.putExtra("entity", event);
        context.startService(intent);
    }
}

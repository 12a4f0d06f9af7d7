/*
 * Holds shared constants for the activity-recognition model: storage key names, the model file's
 * directory and name, a download request path, a kit label and a one-week interval.
 */
package com.huawei.hms.location.activity;

import com.huawei.hms.location.activity.util.Un7zUtil;
import com.huawei.location.t.a.b.a.a;

import java.io.File;

public class RiemannConstants {

    public static final String SUB_TYPE = "01";

    /**
     * Trailing 7L makes the product long; 1000*60*60*24*7 = 604,800,000 ms, exactly seven days.
     */
    public static final long MODEL_SPECIFY_INTERVAL = 1000 * 60 * 60 * 24 * 7L;

    public static final String SERVICE_TYPE = "activitityRecognition";

    public static final String KIT_NAME = "Location";

    public static final String SPLIT = "-";

    public static final String SP_MODEL_VERSION_NUM = "spModelVersionNum";

    public static final String SP_MODEL_FILE_NAME = "spModelFileName";

    public static final String SP_MODEL_LAST_SAVE_TIME = "spModelLastTime";

    /**
     * Resolved once, at class initialization; the appended separator lets a file name such as
     * MODEL_FILE_NAME be concatenated directly.
     */
    public static final String MODEL_FILE_PATH = Un7zUtil.getFilePath(a.a()) + File.separator;

    public static final String MODEL_FILE_NAME = "Ml_Location.net";

    public static final String REQUEST_DOWNLOAD_FILE = "/location/v1/getFileDownloadUrl";

    /**
     * Evaluates to "Location-ACTIVITY-".
     */
    public static final String LOCATION_ACTIVITY_KIT = KIT_NAME + "-ACTIVITY-";
}

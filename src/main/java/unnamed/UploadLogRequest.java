/*
 * Request body for uploading logs: a datas list of UploadLog entries plus a common block
 * describing the user, device and app. The constructor fills the common block at once, so each new
 * request captures the current account, device and network state. Callers then only append to
 * logs.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.netease.bluebox.data.UploadLog;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UploadLogRequest {

    @JsonProperty("datas")
    public List<UploadLog> logs = new ArrayList<>();

    @JsonProperty("common")
    public CommonInfo common = new CommonInfo();

    /**
     * fillDefaults reads the account's token header, so that header and its group id list must be
     * non-null when a request is constructed.
     */
    public UploadLogRequest(){
        common.fillDefaults();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class CommonInfo {
        @JsonProperty("mgroup_ids")
        public ArrayList<Integer> mgroupIds;

        @JsonProperty("environment")
        public UploadLog.Data environment;

        @JsonProperty("uid")
        public int uid;

        public void fillDefaults(){
            uid = AccountManager.getCurrentUserId();

            environment = new UploadLog.Data();
            environment.setAdditionalProperty("sdk", DeviceInfo.getSdkVersion());
            environment.setAdditionalProperty("model", DeviceInfo.getModel());
            environment.setAdditionalProperty("device", DeviceInfo.getDevice());
            environment.setAdditionalProperty("id", DeviceInfo.getBuildId());
            environment.setAdditionalProperty("manufacturer", DeviceInfo.getManufacturer());
            environment.setAdditionalProperty("serial", DeviceInfo.getSerial());
            environment.setAdditionalProperty("version_name", CommonUtils.getVersionName());
            environment.setAdditionalProperty("version_code", CommonUtils.getVersionCode());
            environment.setAdditionalProperty("network", LoginChecker.getNetworkType());

            // 添加new dev id
            if (!CommonUtils.isEmpty(AccountManager.getTokenHeader().strNewDevId)) {
                environment.setAdditionalProperty("new_devid", AccountManager.getTokenHeader().strNewDevId);
            }

            // Copies the token header's group ids into a fresh list one by one, so later changes
            // to the header's list do not alter this request.
            mgroupIds = new ArrayList<>();
            for (Integer integer : AccountManager.getTokenHeader().mGroupIds) {
                mgroupIds.add(integer);
            }
        }
    }


}

/*
 * Asks the MSA identifier SDK for the device ids and answers through the updater it was built
 * with. getDeviceIds starts the request with this object as the listener, and the answer comes
 * back later in OnSupport, which builds the JSON text and hands it to the updater.
 */
package com.dallatro.sdk.core.thirdparty.msa;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import org.json.JSONObject;

/**
 * Asks the MSA SDK for the device ids and hands them on as {"support": <boolean>, "OAID": "<oaid>"}.
 */
public class MsaHelper implements IIdentifierListener {

    public interface AppIdsUpdater {
        void OnIdsAvalid(@NonNull String ids);
    }

    private final AppIdsUpdater updater;

    public MsaHelper(AppIdsUpdater updater) {
        this.updater = updater;
    }

    public void getDeviceIds(Context context) {
        MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean support, IdSupplier supplier) {
        JSONObject ids = new JSONObject();
        try {
            ids.put("support", support);
            // A missing supplier or a null OAID becomes an empty string, so the OAID key is always
            // present when the put succeeds.
            ids.put("OAID", supplier == null || supplier.getOAID() == null ? "" : supplier.getOAID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The updater is called even if a put threw; it then gets whatever was put before the
        // failure.
        updater.OnIdsAvalid(ids.toString());
    }
}

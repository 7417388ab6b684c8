/*
 * Serves server-address settings to callers through a content provider. Queries for the authority
 * "NIM" go to one shared handler, and any other authority gets null. The handler answers string
 * queries with the link list, the NOS download address or the TURN address from the
 * ServerAddresses singleton. A void call can switch the NOS download address. Every boolean query
 * returns true whatever its name.
 */
package com.netease.nimlib.ipc;

import android.content.Context;

import com.netease.nimlib.ipc.cp.handler.AbsContentHandler;
import com.netease.nimlib.ipc.cp.handler.ContentHandler;
import com.netease.nimlib.ipc.cp.provider.AbsContentProvider;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.network.server.address.ServerAddresses;

public class NIMContentProvider extends AbsContentProvider {
    /**
     * Created once with the provider and returned for every "NIM" lookup.
     */
    private ConfigQueryHandler configHandler = new ConfigQueryHandler();

    final class ConfigQueryHandler extends AbsContentHandler {

        @Override
        public final boolean onQueryBoolean(String name) {
            return true;
        }

        @Override
        public final String onQueryString(String name, String args) {
            String data = null;
            if ("KEY_GET_ALL_LINKS".equals(name)) {
                // make sure the address holder is initialised before reading the links
                ServerAddresses.getInstance();
                String[] links = ServerAddresses.getAllLinks();
                StringBuilder builder = new StringBuilder();
                // Each link gets a trailing ";", the last included. Links a and b give "a;b;", and
                // an empty array gives "".
                for (String link : links) {
                    builder.append(link).append(";");
                }
                data = builder.toString();
            } else if ("KEY_GET_NOS_DL".equals(name)) {
                data = ServerAddresses.getInstance().getNosDownloadAddress();
            } else if ("KEY_GET_TURN_ADDRESS".equals(name)) {
                data = ServerAddresses.getInstance().getTurnAddress();
            }
            // Unknown keys leave data null, so null is logged and returned.
            NimLog.d("NIMContentProvider onQueryString key=" + name + ", return data=" + data);
            return data;
        }

        @Override
        public final void onHandleVoid(String name) {
            // Any other name only reaches the log line below.
            if ("KEY_CHANGE_NOS_DL".equals(name)) {
                ServerAddresses.getInstance().changeNosDownloadAddress();
            }
            NimLog.d("NIMContentProvider onHandleVoid key=" + name);
        }
    }

    @Override
    public final ContentHandler getHandler(Context context, String authority) {
        // The match is exact and case-sensitive. A null authority yields null.
        if ("NIM".equals(authority)) {
            return configHandler;
        }
        return null;
    }
}

// Stand-in for the MSA OAID SDK (a vendor device-ID service that no registry serves).
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}

/*
 * Identifies an admin login by device number, with credentials held alongside and replaceable
 * later; equality looks only at the device number, so entries for one device match whatever their
 * credentials.
 */
package com.garsarix.RamiliBaby.Model;

public class RamiliAdminCredentials {

    private String _devNo;
    private RamiliCredentials _credentials;

    public RamiliAdminCredentials(String devNo, RamiliCredentials credentials) {
        _devNo = devNo;
        _credentials = credentials;
    }

    /**
     * Leaves credentials null until setCredentials is called.
     */
    public RamiliAdminCredentials(String devNo) {
        _devNo = devNo;
    }

    public RamiliCredentials getCredentials() {
        return _credentials;
    }

    public void setCredentials(RamiliCredentials credentials) {
        _credentials = credentials;
    }

    public String getDevNo() {
        return _devNo;
    }

    @Override
    public boolean equals(Object o) {
        return
                (this == o) ||
                        ((o instanceof RamiliAdminCredentials) && (_devNo.equals(((RamiliAdminCredentials) o)._devNo)));
    }
}

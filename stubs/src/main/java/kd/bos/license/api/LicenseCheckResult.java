// Stand-in for the platform's licence check result, written for this project's callers; not the platform itself.
package kd.bos.license.api;

public class LicenseCheckResult {

    private Boolean hasLicense = Boolean.FALSE;
    private String msg;

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public void setHasLicense(Boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

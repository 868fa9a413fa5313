// Stand-in for Google UMP's ConsentInformation under the shortened name the settings screen uses
// (x.c_2); c_3 stands for its PrivacyOptionsRequirementStatus.
package x;

public interface c_2 {
    c_3 getPrivacyOptionsRequirementStatus();

    enum c_3 {
        NOT_REQUIRED,
        REQUIRED
    }
}

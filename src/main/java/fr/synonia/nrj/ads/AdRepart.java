/*
 * Lazily creates one shared instance on the first getInstance call; init does nothing and
 * getNextSDK returns null.
 */
package fr.synonia.nrj.ads;

public class AdRepart {

    // singleton
    private static AdRepart instance;

    public static AdRepart getInstance() {
        if (instance == null)
            instance = new AdRepart();
        return instance;
    }

    public void init() {

    }

    public AbstractAds getNextSDK(){
        return null;
    }

}

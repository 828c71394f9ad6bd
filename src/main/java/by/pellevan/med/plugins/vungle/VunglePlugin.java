/*
 * Registers the Vungle ad network with the plugin registry by bundling its config with init,
 * banner, interstitial and rewarded factories, and maps Vungle error codes to the mediation
 * layer's codes.
 */
package by.pellevan.med.plugins.vungle;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.PluginConfig;
import by.pellevan.med.plugins.PluginReg;

public final class VunglePlugin {

    /**
     * Built once when the class loads and reused by every register() call.
     */
    public static final PluginConfig pluginConfig = new PluginConfig(PluginNetwork.Vungle, 2020060500);

    public static PluginReg.Record register() {
        // Each call builds a new record in the order config, init, banner, interstitial, rewarded.
        return new PluginReg.Record(
                pluginConfig,
                VungleInit.factory,
                VungleBannerPlugin.factory,
                VungleInterstitial.factory,
                VungleRewarded.factory
        );
    }

    /**
     * For example, 9 gives -900, 20 gives 4, and any code not listed, such as 2, falls to 100.
     */
    static int toSayErrorCode(int vungleErrorCode) {
        switch (vungleErrorCode) {
            case 0:
            case 13:
                return -100;
            case 3:
            case 6:
            case 7:
                return -100;
            case 4:
            case 9:
            case 15:
                return -900;
            case 10:
                return 1;
            case 20:
                return 4;
            default:
                return 100;

        }
    }
}

// Stand-in for the host class of the same name: only what the mod calls.
package software.bernie.geckolib.util;

public class GeckoLibUtil {
}

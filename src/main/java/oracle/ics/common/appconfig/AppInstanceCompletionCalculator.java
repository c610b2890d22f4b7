package oracle.ics.common.appconfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ApplicationType;

import org.apache.commons.lang.StringUtils;

/**
 * Works out how far an application instance is configured. The steps are each connection
 * property that its type names, plus a security policy.
 */
public final class AppInstanceCompletionCalculator {

    private AppInstanceCompletionCalculator() {
    }

    /**
     * @return 100 times the filled steps divided by all steps, at scale 2 rounded half up, so a
     *         fully configured instance gives 100.00; null for a null type or instance
     */
    public static BigDecimal calculatePercentComplete(ApplicationType appType, ApplicationInstance appInstance) {
        if (appType == null || appInstance == null) {
            return null;
        }
        List<String> names = appType.getConnectionPropertyNames();
        Map<String, String> values = appInstance.getConnectionProperty();
        int steps = 1;
        int filled = StringUtils.isBlank(appInstance.getSecurityPolicy()) ? 0 : 1;
        if (names != null) {
            for (String name : names) {
                steps++;
                if (values != null && !StringUtils.isBlank(values.get(name))) {
                    filled++;
                }
            }
        }
        return BigDecimal.valueOf(100L * filled).divide(BigDecimal.valueOf(steps), 2, RoundingMode.HALF_UP);
    }
}

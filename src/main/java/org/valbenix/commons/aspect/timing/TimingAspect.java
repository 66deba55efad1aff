package org.valbenix.commons.aspect.timing;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Uses {@link Timed} annotation to time methods and log their run times.
 * This is most useful for debugging, as it may slow
 * application performance since it must log every method that includes this annotation.
 */
@Aspect
@Component
public class TimingAspect {

    private static final Log logger = LogFactory.getLog(TimingAspect.class);

    /**
     * time the specified method
     */
    @Around(
            value = "@annotation(org.valbenix.commons.aspect.timing.Timed) && @annotation(timed)",
            argNames = "timed")
    static Object timeMethod(ProceedingJoinPoint pjp, Timed timed) throws Throwable {
        return time(pjp, timed);
    }

    /**
     * time all methods in the specified class
     */
    @Around("within(@org.valbenix.commons.aspect.timing.Timed *) && @target(timed)")
    static Object timeClass(ProceedingJoinPoint pjp, Timed timed) throws Throwable {
        return time(pjp, timed);
    }

    private static Object time(ProceedingJoinPoint pjp, Timed timed) throws Throwable {
        // Both advice methods funnel here, so a method on a @Timed class that is itself annotated
        // @Timed may match both pointcuts and log twice.
        Assert.notNull(pjp);
        Assert.notNull(timed);

        Signature signature = pjp.getSignature();
        String shortString = "[" + signature.toShortString() + "]";
        // Wall-clock milliseconds, so a clock adjustment during the call can skew or even negate
        // the logged duration.
        long startTimeMs = System.currentTimeMillis();

        try {
            return pjp.proceed();
        }
        finally {
            long timeTakenMs = System.currentTimeMillis() - startTimeMs;
            logger.info(shortString + " (took " + timeTakenMs + "ms)");
        }
    }
}

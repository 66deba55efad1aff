/*
 * Checks that service return objects carry a status and a resource key, and that the unique error
 * code generator gives a new 36-character code on each call.
 */
package org.valbenix.commons.service.code;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.valbenix.commons.service.code.unique.DefaultUniqueErrorCodeGenerator;
import org.valbenix.commons.service.code.unique.UniqueErrorCode;

class ServiceCodesTest {

    @Test
    void serviceReturnsCarryAStatusAndAResourceKey() {
        ResourceKeyServiceReturn error = new ResourceKeyServiceReturn(ServiceReturnCodeEnum.ERROR,
                ServiceCodeConstants.DEFAULT_RESOURCE_KEY_MESSAGE);
        assertEquals(ServiceReturnCodeEnum.ERROR, error.getServiceReturnCode());
        assertEquals("service.error.default", error.getServiceCode().getCode());
        // When only a resource key is given, the service code has no parameter list: it is null,
        // not empty.
        assertNull(error.getServiceCode().getParamList());

        // The no-argument constructor defaults to SUCCESS and has no service code.
        ResourceKeyCodeServiceReturn empty = new ResourceKeyCodeServiceReturn();
        assertEquals(ServiceReturnCodeEnum.SUCCESS, empty.getServiceReturnCode());
        assertNull(empty.getServiceCode());
    }

    @Test
    void uniqueErrorCodesDiffer() {
        DefaultUniqueErrorCodeGenerator generator = new DefaultUniqueErrorCodeGenerator();
        UniqueErrorCode<String> first = generator.getUniqueErrorCode();
        assertEquals(36, first.getCode().length());
        // Two calls on the same generator give different codes.
        assertNotEquals(first.getCode(), generator.getUniqueErrorCode().getCode());
    }
}

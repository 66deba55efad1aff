package org.valbenix.example;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.valbenix.commons.service.RestClientUserDetailsService;
import org.valbenix.commons.spring.rest.BaseRestController;
import org.valbenix.commons.spring.rest.RestUtils;
import org.valbenix.commons.spring.security.AamcUserDetails;

/**
 * Answers the signed-in user; a missing e-mail address answers 204, and a lookup the privileges
 * service refuses answers the JSON error body of AamcExceptionController.
 */
@RestController
public class UserController extends BaseRestController {

    /**
     * Set through the setter below, not passed to a constructor.
     */
    private RestClientUserDetailsService userDetailsService;

    /**
     * @param userDetailsService the service that loads the privileges of a wamId
     */
    @Autowired
    public void setUserDetailsService(RestClientUserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    /**
     * @return username, wamId and authorities of the signed-in user
     */
    @GetMapping("/")
    public Map<String, Object> user(Authentication authentication) {
        // Assumes a signed-in request whose principal is an AamcUserDetails. Any other principal
        // fails this cast.
        AamcUserDetails user = (AamcUserDetails) authentication.getPrincipal();
        // LinkedHashMap keeps the JSON keys in insertion order: username, wamId, authorities.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("username", user.getUsername());
        result.put("wamId", user.getWamId());
        result.put("authorities", user.getAuthorities());
        return result;
    }

    /**
     * @return the signed-in user's e-mail address, or 204 when the SSO server has none
     */
    @GetMapping("/email")
    public String email(Authentication authentication) {
        return RestUtils.checkNullValue(((AamcUserDetails) authentication.getPrincipal()).getEmailAddress());
    }

    /**
     * @return the authorities of a wamId in the application; an unknown wamId fails
     */
    @GetMapping("/authorities")
    public List<GrantedAuthority> authorities(@RequestParam Long wamId) {
        // The authorities are looked up for the service's own application code. wamId is a
        // required request parameter, so a missing or non-numeric value fails before this method
        // runs.
        return userDetailsService.lookupGrantedAuthorities(wamId, userDetailsService.getUserApplication());
    }
}

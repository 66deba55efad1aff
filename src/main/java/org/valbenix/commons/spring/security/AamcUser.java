package org.valbenix.commons.spring.security;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * The Spring Security {@link User} that {@link AamcUserDetails} builds on.
 */
public class AamcUser extends User {

    private static final long serialVersionUID = 2218839585104164613L;

    /**
     * @see User#User(String, String, boolean, boolean, boolean, boolean, Collection)
     */
    public AamcUser(String username, String password, boolean enabled, boolean accountNonExpired,
            boolean credentialsNonExpired, boolean accountNonLocked,
            Collection<? extends GrantedAuthority> authorities) {
        super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
    }
}

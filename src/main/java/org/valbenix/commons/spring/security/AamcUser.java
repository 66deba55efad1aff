package org.valbenix.commons.spring.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * The Spring Security {@link User} that {@link AamcUserDetails} builds on. It keeps every authority
 * it is given, in the order given: {@link User} alone would drop an {@link AamcGrantedAuthority} whose
 * role another one at another institution or group already has.
 */
public class AamcUser extends User {

    private static final long serialVersionUID = 2218839585104164613L;

    private final List<GrantedAuthority> authorities;

    /**
     * @see User#User(String, String, boolean, boolean, boolean, boolean, Collection)
     */
    public AamcUser(String username, String password, boolean enabled, boolean accountNonExpired,
            boolean credentialsNonExpired, boolean accountNonLocked,
            Collection<? extends GrantedAuthority> authorities) {
        super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
        // The authorities are copied so that later changes to the caller's collection do not show
        // here. The list is wrapped so that callers cannot change it.
        this.authorities = Collections.unmodifiableList(new ArrayList<GrantedAuthority>(authorities));
    }

    /**
     * @return all the authorities given to the constructor, in their order
     */
    @Override
    public Collection<GrantedAuthority> getAuthorities() {
        // Returns the copied list, not the set kept by User. Duplicates of a role and the given
        // order therefore survive.
        return this.authorities;
    }
}

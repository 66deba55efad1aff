package org.valbenix.commons.spring.security;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.Assert;

/**
 * Represents an authority like ROLE_Admin institution based -- the <code>role</code> represents some human
 * readable role to apply, and an id is provided for where that role should be applied.
 **/
public class AamcGrantedAuthority implements GrantedAuthority {
	private static final long serialVersionUID = 1671831025619470126L;
    //~ Instance fields ========================================================================================

    private String institutionId;
    private String groupId;
    private final String role;

    //~ Constructors ===========================================================================================

    /**
     * Creates a new AamcGrantedAuthority instance.
     *
     * @param role the granted authority name.  This cannot be an empty string and cannot be <code>null</code>.
     */
    public AamcGrantedAuthority(String role, String institutionId, String groupId) {
        // Only the role is checked; institutionId and groupId may be null, and EqualsBuilder and
        // HashCodeBuilder treat a null as a value of its own.
        Assert.hasText(role, "A granted authority textual representation is required");
        this.role = role;
        this.institutionId = institutionId;
        this.groupId = groupId;
    }

    //~ Methods ================================================================================================

    public String getInstitutionId() {
		return institutionId;
	}

	public String getGroupId() {
		return groupId;
	}

	/**
     * @see org.springframework.security.core.GrantedAuthority#getAuthority()
     */
    public String getAuthority() {
        return this.role;
    }

    /**
     * Only the role is printed, so two unequal authorities can show the same text.
     */
    public String toString() {
        return this.role;
    }
    
    
    /**
     * Hashes the same three fields that equals compares, so two authorities with the same role but
     * different institution or group are different set entries.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(51, 15)
        		.append(getAuthority())
        		.append(getGroupId())
        		.append(getInstitutionId())
        		.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) return false;
        if (obj == this) return true;
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a plain AamcGrantedAuthority even when all three fields match.
        if (obj.getClass() != getClass()) {
            // not same class
            return false;
        }
        AamcGrantedAuthority rhs = (AamcGrantedAuthority) obj;
        return new EqualsBuilder()
            .append(this.role, rhs.role)
            .append(this.institutionId, rhs.institutionId)
            .append(this.groupId, rhs.groupId)
            .isEquals();
    }

}

/*
 * A Kotlin mutable property reference bound to one MomentAstro instance's sunMoonState. get and
 * set go through the receiver's getter and setter. Name, owner and signature describe the property
 * for Kotlin reflection.
 */
package yo.lib.model.location.moment;

import kotlin.jvm.internal.MutablePropertyReference0;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import rs.lib.mp.astro.SunMoonState;

final class MomentAstroSunMoonStateProperty extends MutablePropertyReference0 {
    public Object get() {
        return ((MomentAstro)this.receiver).getSunMoonState();
    }

    public void set(Object value) {
        ((MomentAstro)this.receiver).setSunMoonState((SunMoonState)value);
    }

    MomentAstroSunMoonStateProperty(MomentAstro astro) {
        super(astro);
    }

    public String getName() {
        return "sunMoonState";
    }

    public KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(MomentAstro.class);
    }

    public String getSignature() {
        return "getSunMoonState()Lrs/lib/mp/astro/SunMoonState;";
    }
}

package dorriria.core.impl;

import dorriria.core.conf.ConfSet;
import dorriria.core.util.DorriRiaException;
import dorriria.util.ObjectUtil;

/**
 * {@link EKey} with build configuration.
 */
public class CEKey {
	/**
	 *	Process element name plus the revision referred by it.
	 */
	public final EKey ekey;
	/**
	 * Configuration of this element.
	 */
	public final ConfSet conf;
	
	public CEKey(EKey ekey, String confs) throws DorriRiaException {
		this(ekey,DorriRiaUtil.parseConfSet(confs));
	}
	
	public CEKey(EKey ekey, ConfSet conf) {
		this.ekey = ekey;
		this.conf = conf;
	}

	@Override
	public int hashCode() {
		// Both hash and equality handle a null conf through ObjectUtil.
		return ekey.hashCode() + ObjectUtil.hashOf(conf);
	}

	@Override
	public boolean equals(Object obj) {
		// The cast throws ClassCastException for a non-CEKey argument rather than returning false.
		CEKey b = (CEKey)obj;
		return ekey.equals(b.ekey)&&ObjectUtil.areEqual(conf,b.conf);
	}
	
	@Override
	public String toString() {
		return ekey+" "+conf;
	}
}

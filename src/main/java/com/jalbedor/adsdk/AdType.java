/*
 * Contract for serializable objects that carry an integer type through a setter and getter.
 */
package com.jalbedor.adsdk;

import java.io.Serializable;

public interface AdType extends Serializable {

	void setType(int type);

	int getType();
}

/*
 * Abstract base with no members, shared by Ad, Purchase and EmptyModel.
 */
package com.obbelia.android;

abstract class Model {
}

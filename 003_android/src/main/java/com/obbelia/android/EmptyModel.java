/*
 * Model subtype carrying no fields or behaviour of its own.
 */
package com.obbelia.android;

final class EmptyModel extends Model {
}

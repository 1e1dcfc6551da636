/*
 * Empty options type taken by the room attribute write calls of RoomService; it carries no fields.
 */
package com.syroren.model;

public class RoomAttributeOptions {
}

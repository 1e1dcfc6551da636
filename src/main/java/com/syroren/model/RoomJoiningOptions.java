/*
 * Empty options type taken by RoomService.join; it carries no fields.
 */
package com.syroren.model;

public class RoomJoiningOptions {
}

package com.jalvetix.v4.model;

/**
 * Kept in SeleccionaunamigoActivity's amigos list; no member is used.
 */
public class Amigo {
}

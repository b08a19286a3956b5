package com.jalvetix.v4.model;

import java.io.Serializable;

/**
 * Type of Carro.creditCard; nothing reads or writes its content.
 */
public class CreditCard implements Serializable {
}

package com.jalvetix.v4.utils;

import android.annotation.SuppressLint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class DniValidator {

    /**
     * Comprueba si el número y la letra del DNI coinciden.
     *
     * @param nif DNI con su letra.
     * @return true si la letra corresponde al número; false si no coincide,
     * si el formato no es válido o si empieza por X, Y o Z.
     */
    @SuppressLint("DefaultLocale")
    public static boolean isNifNie(String nif) {
        boolean dniCorrecto = false;
        // A null nif throws NullPointerException. Input starting with X, Y or Z skips the check
        // and returns false.
        if (!nif.toUpperCase().startsWith("X") &&
                !nif.toUpperCase().startsWith("Y") && !nif.toUpperCase().startsWith("Z")) {
            String dni = nif.toUpperCase();
            int niePrefix = 0;
            if (dni.toUpperCase().startsWith("X")) {
                niePrefix = 0;
            }
            if (dni.toUpperCase().startsWith("Y")) {
                niePrefix = 1;
            }
            if (dni.toUpperCase().startsWith("Z")) {
                niePrefix = 2;
            }
            if (dni.toUpperCase().startsWith("X") || dni.toUpperCase().startsWith("Y") || dni.toUpperCase().startsWith("Z")) {
                dni = dni.substring(1);
            }

            // The whole string must be 1 to 8 digits followed by exactly one control letter, with
            // nothing else.
            Pattern nifPattern = Pattern.compile("(\\d{1,8})([TRWAGMYFPDXBNJZSQVHLCKE])");
            Matcher m = nifPattern.matcher(dni);
            if (m.matches()) {
                String letra = m.group(2);
                String letras = "TRWAGMYFPDXBNJZSQVHLCKE";
                int dniNumber = Integer.parseInt(Integer.toString(niePrefix) + m.group(1));
                // The control letter is the one at index (number mod 23). For example, 12345678
                // mod 23 is 14, which is Z, so 12345678Z passes.
                dniNumber = dniNumber % 23;
                String reference = letras.substring(dniNumber, dniNumber + 1);
                if (reference.equalsIgnoreCase(letra)) {
                    dniCorrecto = true;
                }
            }
        }
        return dniCorrecto;
    }
}

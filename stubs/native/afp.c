/* Placeholder for the afp native library stand-in. */

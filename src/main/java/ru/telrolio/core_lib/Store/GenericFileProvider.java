package ru.telrolio.core_lib.Store;

import androidx.core.content.FileProvider;

/**
 * GenericFileProvider used for creating temporary uri file paths.
 */
public class GenericFileProvider extends FileProvider {
}

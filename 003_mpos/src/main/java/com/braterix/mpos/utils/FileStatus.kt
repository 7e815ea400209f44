package com.braterix.mpos.utils

/**
 * Outcome of FileHelper.prepareDownload.
 */
enum class FileStatus { SUCCESS, FAILED }

package com.selrolix;

final class SdkException extends SelroLixException {
}

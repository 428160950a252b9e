#!/usr/bin/env bash
# Makes the self-signed certificate of the stand-in vendor server (stubs/VendorStub.java),
# for both of the vendor's names, into target/stub.p12; it serves as the program's trust store too.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
rm -f target/stub.p12
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=vendor.example -ext SAN=dns:vendor.example,dns:licensing.example \
    -keystore target/stub.p12 -storetype PKCS12 -storepass changeit

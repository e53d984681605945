#!/usr/bin/env bash
# Builds the app and runs all tests on a clean checkout; installs Debian's aapt and framework-res first
# when they are missing, and Node.js with the stand-in server's packages (stubs/server).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  apt-get install -y aapt android-framework-res
fi
if ! command -v node >/dev/null || ! command -v npm >/dev/null || ! command -v openssl >/dev/null; then
  apt-get update
  apt-get install -y nodejs npm openssl
fi
(cd stubs/server && npm ci --no-audit --no-fund)
ls /usr/share/tesseract-ocr/*/tessdata/rus.traineddata >/dev/null 2>&1 || { apt-get update; apt-get install -y tesseract-ocr tesseract-ocr-eng tesseract-ocr-rus; }
mvn -B clean test "$@"

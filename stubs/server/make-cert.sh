#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate (tls/key.pem, tls/cert.pem) for the host names
# the app connects to. Kept out of git; server.js and build/standin-tls.sh run this when it is missing.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p tls
[ -f tls/cert.pem ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=api.chat.example" \
  -addext "subjectAltName=DNS:api.chat.example,DNS:updates.example,DNS:calls.relay.example,DNS:api.cloudhost.example" \
  -keyout tls/key.pem.tmp -out tls/cert.pem.tmp 2>/dev/null
mv tls/key.pem.tmp tls/key.pem
mv tls/cert.pem.tmp tls/cert.pem

/*
 * Names each reason an app update can fail or be refused, from transfer and storage errors through
 * archive, package, version and signature checks. Each value pairs with a Portuguese message for
 * the user. verifyUpdateSigners throws the four signature values inside UpdateTransferException.
 */
package com.drataro.streaming

enum class UpdateProblem(val explanation: String) {
    NETWORK("O download foi interrompido pela conexão. Tente novamente."),
    TIMEOUT("A conexão demorou para responder. Tente novamente com uma conexão estável."),
    UNAVAILABLE("O servidor não disponibilizou o APK. Tente novamente mais tarde."),
    STORAGE("Não foi possível salvar a atualização. Confira o espaço livre no dispositivo."),
    INCOMPLETE("O download ficou incompleto. Tente baixar novamente."),
    CHECKSUM("O arquivo baixado não confere com a versão publicada. Nenhuma instalação foi iniciada."),
    ARCHIVE("O Android não conseguiu ler o APK baixado. Tente o arquivo da página Download."),
    PACKAGE("O APK pertence a outro aplicativo. A instalação foi bloqueada."),
    VERSION("A versão do APK não corresponde à atualização anunciada."),
    SIGNATURE("A assinatura do arquivo não é a assinatura autorizada da Lumenvista."),
    /**
     * Chosen when the downloaded archive yields no signer certificates at all, as distinct from a
     * wrong certificate.
     */
    SIGNATURE_UNREADABLE("O Android não disponibilizou o certificado do APK para verificação. Nenhuma instalação foi iniciada. Baixe a atualização pela página Download e abra o arquivo sem desinstalar o app."),
    INSTALLED_SIGNATURE_UNREADABLE("O Android não disponibilizou o certificado do aplicativo instalado. Nenhuma instalação foi iniciada. Tente abrir o APK da página Download, sem desinstalar o app."),
    /**
     * Chosen when the installed app's single signer differs from the archive's, or it has several.
     */
    INSTALLED_SIGNATURE("O aplicativo instalado usa outra assinatura. A atualização automática foi bloqueada para preservar seus dados."),
}
